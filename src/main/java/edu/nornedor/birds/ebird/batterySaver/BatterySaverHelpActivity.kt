package edu.nornedor.birds.ebird.batterySaver

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

class BatterySaverHelpActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            EBirdTheme {
                BatterySaverHelpScreen(
                    onDismiss = { finish() },
                    onGoToSettings = { openHelpArticle(getString(R.string.battery_saver_help_center_url)) }
                )
            }
        }
    }

    private fun openHelpArticle(helpCenterUrl: String?) {
        // A blank or missing URL resource leaves the screen open and does nothing.
        if (helpCenterUrl.isNullOrBlank()) {
            return
        }
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(helpCenterUrl)))
        } catch (_: ActivityNotFoundException) {
            finish()
        }
    }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, BatterySaverHelpActivity::class.java).apply {
                // A non-Activity context has no task to start into, so it needs
                // FLAG_ACTIVITY_NEW_TASK; an Activity context keeps the screen in the caller's
                // task.
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
        }
    }
}
