/*
 * Shows a static, scrollable help page about battery saver settings, with a back arrow and a
 * button that opens a web help article. The activity only hosts the screen inside EBirdTheme and
 * wires its two callbacks: back calls finish, and the button reads the help center URL string
 * resource and hands it to openHelpArticle, which launches an ACTION_VIEW intent.
 * BatterySaverHelpScreen holds no state of its own. It lays out titles, paragraphs and bullet
 * lists from string resources through three private helpers that fix the typography. Callers start
 * the activity through createIntent, which adds the new-task flag when the context is not an
 * Activity.
 */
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
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import edu.nornedor.birds.ebird.ui.theme.EBirdIcons

class BatterySaverHelpActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen is composed inside EBirdTheme because it reads that theme's baseColors and
        // spacing.
        setContent {
            EBirdTheme {
                // getString runs on each button press, so the URL comes from the resources of the
                // current configuration.
                BatterySaverHelpScreen(
                    onBackClick = { finish() },
                    onMoreHelpArticlesClick = { openHelpArticle(getString(R.string.battery_saver_help_center_url)) }
                )
            }
        }
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW for it. A null or blank URL returns
     * without launching anything. If no app can handle the intent, the exception is swallowed and
     * the click does nothing.
     */
    private fun openHelpArticle(helpCenterUrl: String?) {
        if (helpCenterUrl.isNullOrBlank()) {
            return
        }
        try {
            // Uri.parse does not validate the string, so a malformed URL still reaches
            // startActivity and only fails there if no app claims it.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(helpCenterUrl)))
        } catch (_: ActivityNotFoundException) {
            // No app can open web links: the help screen stays open.
        }
    }

    companion object {
        /**
         * Only builds the explicit intent for this activity; callers still pass it to
         * startActivity themselves.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, BatterySaverHelpActivity::class.java).apply {
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // non-Activity context such as the application context, and refuses the launch
                // without it. When started from an Activity, the new screen joins the caller's
                // task.
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
        }
    }
}

/**
 * All behavior comes from the two callbacks, and onMoreHelpArticlesClick does nothing by default.
 * The opt-in is needed because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BatterySaverHelpScreen(
    onBackClick: () -> Unit,
    onMoreHelpArticlesClick: () -> Unit = {}
) {
    // The top bar has an empty title and only a back arrow. The bar and the page share the same
    // surface color, so they form one continuous background.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(
                            imageVector = EBirdIcons.IC_ARROW_BACK_24,
                            contentDescription = stringResource(R.string.common_back)
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = EBirdTheme.baseColors.baseColorSurfaceDefault,
                    navigationIconContentColor = EBirdTheme.baseColors.baseColorIconDefault,
                    titleContentColor = EBirdTheme.baseColors.baseColorTextDefault,
                )
            )
        },
        containerColor = EBirdTheme.baseColors.baseColorSurfaceDefault
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(EBirdTheme.spacing.space_lg_24)
        ) {
            // innerPadding is applied before the space_lg_24 margin, so content first clears the
            // top bar and then gets the theme margin. Each item is composed lazily, and putting a
            // title and its body in one Column keeps them in the same item. Only this first title
            // passes useLargeTitle = true.
            item { HelpSectionTitle(R.string.battery_saver_help_introduction_title, Modifier.padding(bottom = 16.dp), true) }
            item {
                Column {
                    HelpSectionBody(R.string.battery_saver_help_introduction_text_primary, Modifier.padding(bottom = 16.dp))
                    HelpSectionBody(R.string.battery_saver_help_introduction_text_secondary, Modifier.padding(bottom = 16.dp))
                }
            }
            item {
                Column {
                    // Titles here use 8dp bottom padding, so a heading sits closer to its text
                    // than the 16dp that separates sections.
                    HelpSectionTitle(R.string.battery_saver_help_power_efficient_mode_title, Modifier.padding(bottom = 8.dp))
                    HelpSectionBody(
                        R.string.battery_saver_help_power_efficient_mode_text,
                        Modifier.padding(bottom = 8.dp)
                    )
                }
            }
            item {
                // Bullet strings are resolved here in the caller, because BulletList takes plain
                // strings rather than resource ids.
                BulletList(
                    listOf(
                        stringResource(R.string.battery_saver_help_power_efficient_mode_bullet_1),
                        stringResource(R.string.battery_saver_help_power_efficient_mode_bullet_2),
                        stringResource(R.string.battery_saver_help_power_efficient_mode_bullet_3)
                    ),
                    Modifier.padding(bottom = 16.dp)
                )
            }
            item {
                Column {
                    HelpSectionTitle(R.string.battery_saver_help_around_me_title, Modifier.padding(bottom = 8.dp))
                    HelpSectionBody(R.string.battery_saver_help_around_me_text, Modifier.padding(bottom = 16.dp))
                }
            }
            item {
                Column {
                    HelpSectionTitle(
                        R.string.battery_saver_help_settings_title,
                        Modifier.padding(bottom = 8.dp)
                    )
                    HelpSectionBody(
                        R.string.battery_saver_help_settings_text,
                        Modifier.padding(bottom = 8.dp)
                    )
                    // This list shares a Column with its title and body. The power-efficient list,
                    // by contrast, is an item of its own.
                    BulletList(
                        listOf(
                            stringResource(R.string.battery_saver_help_settings_bullet_1),
                            stringResource(R.string.battery_saver_help_settings_bullet_2),
                            stringResource(R.string.battery_saver_help_settings_bullet_3),
                            stringResource(R.string.battery_saver_help_settings_bullet_4)
                        ),
                        Modifier.padding(bottom = 16.dp)
                    )
                }
            }
            item {
                Column {
                    HelpSectionTitle(R.string.battery_saver_help_reporting_title, Modifier.padding(bottom = 8.dp))
                    HelpSectionBody(R.string.battery_saver_help_reporting_text, Modifier.padding(bottom = 16.dp))
                }
            }
            item {
                Column {
                    HelpSectionTitle(R.string.battery_saver_help_notifications_title, Modifier.padding(bottom = 8.dp))
                    // The larger 32dp bottom padding separates the last section from the button.
                    HelpSectionBody(R.string.battery_saver_help_notifications_text, Modifier.padding(bottom = 32.dp))
                }
            }
            item {
                // The button only forwards to onMoreHelpArticlesClick, so with the default
                // callback it does nothing.
                OutlinedButton(
                    onClick = { onMoreHelpArticlesClick() },
                    shape = MaterialTheme.shapes.small,

                    // outlined border
                    border = BorderStroke(1.dp, EBirdTheme.baseColors.baseColorInteractiveSecondaryOutlineDefault),
                ) {
                    Text("More Help Articles")
                }
            }
        }
    }
}

// shared composables
// --------------------------------------------------------------

@Composable
private fun HelpSectionTitle(textResId: Int, modifier: Modifier = Modifier, useLargeTitle: Boolean = false) {
    // For example, useLargeTitle = true gives titleLarge. The default false gives bodyLarge made
    // bold, so section titles match body text in size and differ only in weight.
    Text(
        text = stringResource(textResId),
        modifier = modifier,
        style = if (useLargeTitle)
            MaterialTheme.typography.titleLarge
        else
            MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
    )
}

@Composable
private fun HelpSectionBody(textResId: Int, modifier: Modifier = Modifier) {
    Text(
        text = stringResource(textResId),
        modifier = modifier,
        style = MaterialTheme.typography.bodyLarge
    )
}

@Composable
private fun BulletList(strings: List<String>, modifier: Modifier = Modifier) {
    // Bullets stack with 4dp between them. The modifier's padding applies once, around the whole
    // list.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Draws one Text per string, in list order. An empty list draws nothing, but the Column
        // still keeps its padding.
        strings.forEach { s ->
            Text(
                text = buildAnnotatedString {
                    // hanging indent so wrapped lines align after the bullet
                    withStyle(
                        style = ParagraphStyle(
                            textIndent = TextIndent(
                                firstLine = 0.sp,
                                restLine = 12.sp
                            )
                        )
                    ) {
                        // Each string gets a bullet and a space in front. Wrapped lines start 12sp
                        // in, a fixed amount that does not scale with the bullet's measured width.
                        append("\u2022 $s")
                    }
                },
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}
