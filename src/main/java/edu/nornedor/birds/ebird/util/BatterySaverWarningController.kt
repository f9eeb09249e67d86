package edu.nornedor.birds.ebird.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import edu.nornedor.birds.android.commons.util.Log
import edu.nornedor.birds.android.commons.util.Utilities
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.batterySaver.BatterySaverHelpActivity
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

/**
 * Controller for managing Battery Saver warning dialog.
 * Handles dialog display, checkbox state persistence, and navigation.
 */
class BatterySaverWarningController {

    /**
     * Checks if the user has previously dismissed the Battery Saver warning.
     */
    fun isWarningDismissed(context: Context): Boolean {
        val prefs = Utilities.getPrefs(context)
        return prefs.getBoolean(
            "edu.nornedor.birds.battery_saver_warning_preference",
            false
        )
    }

    /**
     * Sets the Battery Saver warning dismissed state.
     */
    fun setWarningDismissed(context: Context, dismissed: Boolean) {
        val prefs = Utilities.getPrefs(context)
        val editor = prefs.edit()
        editor.putBoolean(
            "edu.nornedor.birds.battery_saver_warning_preference",
            dismissed
        )
        editor.apply()
    }

    /**
     * Shows the Battery Saver warning dialog unless the activity is finishing.
     *
     * @param activity The activity to show the dialog in
     * @param onNotNowSelected Callback to execute when user selects "Not Now"
     */
    fun showDialog(activity: FragmentActivity, onNotNowSelected: Runnable) {
      // This is declared before the ComposeView so the click lambdas can capture it; it is only
      // assigned after create(), and the buttons cannot be clicked before then.
      var dialog: AlertDialog? = null
      val contentView = ComposeView(activity).apply {
        setContent {
          EBirdTheme {
            // The checkbox state is read from preferences each time this composes, and every
            // change is written back right away.
            val isDismissed = isWarningDismissed(activity)
            BatterySaverWarningDialogContent(
              isWarningDismissed = isDismissed,
              onWarningDismissedChange = { setWarningDismissed(activity, it) },
              onGoToSettingsClicked = {
                openBatterySaverSettings(activity)
                dialog?.dismiss()
              },
              onNotNowClicked = {
                dialog?.dismiss()
                onNotNowSelected.run()
              },
              onLearnMoreClicked = {
                openLearnMoreScreen(activity)
                dialog?.dismiss()
              },
            )
          }
        }
      }

      dialog = MaterialAlertDialogBuilder(
        activity, R.style.ThemeOverlay_BatterySaverDialog
      ).setView(contentView).setCancelable(false).create()
      dialog?.setCanceledOnTouchOutside(false)

      // Showing a dialog on a finishing activity can fail, so in that case the dialog is created
      // but never shown.
      if (!activity.isFinishing) dialog?.show()
    }

    /**
     * Opens the OS-level Battery Saver settings screen.
     * Uses ACTION_BATTERY_SAVER_SETTINGS if available, otherwise falls back to general settings.
     */
    private fun openBatterySaverSettings(context: Context) {
        val intent = Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Fallback: open the general settings activity
            try {
                val fallbackIntent = Intent(Settings.ACTION_SETTINGS)
                context.startActivity(fallbackIntent)
            } catch (e2: ActivityNotFoundException) {
                // When neither settings screen can be opened, this is only logged, and the caller
                // still dismisses the dialog.
                Log.d("Battery Saver settings not available on this device")
            }
        }
    }

    /**
     * Opens the Battery Saver help screen.
     */
    private fun openLearnMoreScreen(context: Context) {
        val intent = BatterySaverHelpActivity.createIntent(context)
        context.startActivity(intent)
    }
}
