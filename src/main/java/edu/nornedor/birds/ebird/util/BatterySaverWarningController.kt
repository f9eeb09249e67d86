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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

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
              isInitiallyDismissed = isDismissed,
              onDismissPreferenceChanged = { setWarningDismissed(activity, it) },
              onSettingsClick = {
                openBatterySaverSettings(activity)
                dialog?.dismiss()
              },
              onNotNowClick = {
                dialog?.dismiss()
                onNotNowSelected.run()
              },
              onLearnMoreClick = {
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

/**
 * A stateful composable that holds the state and layout for the Battery Saver warning dialog
 *
 * @param isInitiallyDismissed Initial state of the "don't show again" checkbox
 * @param onDismissPreferenceChanged Called when the checkbox state changes
 * @param onSettingsClick Action for the "Settings >" button
 * @param onNotNowClick Action for the "Not now" button
 * @param onLearnMoreClick Action for the "Learn more" button
 */
@Composable
private fun BatterySaverWarningDialogContent(
    isInitiallyDismissed: Boolean,
    onDismissPreferenceChanged: (Boolean) -> Unit,
    onSettingsClick: () -> Unit,
    onNotNowClick: () -> Unit,
    onLearnMoreClick: () -> Unit,
) {
    // Seeded from isInitiallyDismissed only on first composition; later changes to that argument
    // are ignored, and rememberSaveable keeps the user's choice across recreation such as
    // rotation.
    var isDismissed by rememberSaveable { mutableStateOf(isInitiallyDismissed) }

    // Outer 8 padding plus the title's 16 gives the title 24 from the dialog edge.
    Column(
        modifier = Modifier.padding(all = EBirdTheme.spacing.space_sm_8 ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title
        Text(
            text = stringResource(id = R.string.battery_saver_warning_title),
            modifier = Modifier.padding(all = EBirdTheme.spacing.space_md_16),
            style = MaterialTheme.typography.titleLarge,
        )

        // Body text
        Text(
            text = stringResource(id = R.string.battery_saver_warning_text),
            modifier = Modifier.padding(horizontal = EBirdTheme.spacing.space_md_16),
            style = MaterialTheme.typography.bodyLarge
        )

        // Checkbox row
        Row(
            modifier = Modifier
                .padding( all = EBirdTheme.spacing.space_sm_8 ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Local state is updated before the callback so the box redraws at once, whether or
            // not the caller stores the preference.
            Checkbox(
                checked = isDismissed,
                onCheckedChange = { newCheckedState ->
                    isDismissed = newCheckedState
                    onDismissPreferenceChanged(newCheckedState)
                },
                colors = CheckboxDefaults.colors(
                    checkedColor = EBirdTheme.baseColors.baseColorPrimaryDefault,
                    uncheckedColor = EBirdTheme.baseColors.baseColorOutlineWeak
                ),
            )

            // Tapping this label does not toggle the checkbox, since only the Checkbox itself has
            // a change handler.
            Text(
                text = stringResource(id = R.string.track_warning_checkbox),
                style = MaterialTheme.typography.bodyLarge
            )
        }

        // A separate full-width column is needed so Alignment.End can push the buttons to the
        // right edge; in the outer column they would sit at the start.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            // Each button only forwards its click; closing the dialog is left to the callbacks.
            TextButton(
                onClick = onSettingsClick,
                content = {
                    Text("Settings >")
                }
            )

            TextButton(
                onClick = onNotNowClick,
                content = {
                    Text("Not now")
                }
            )

            TextButton(
                onClick = onLearnMoreClick,
                content = {
                    Text("Learn more")
                }
            )
        }
    }

}
