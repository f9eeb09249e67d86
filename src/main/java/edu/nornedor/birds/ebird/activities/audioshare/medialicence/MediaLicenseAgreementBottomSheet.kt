/*
 * Bottom sheet that asks the user to agree to the media licence before a checklist with audio is
 * submitted. It shows the licence, a link to its full page and an agreement toggle; Continue
 * (enabled once the toggle is on) reports "agree", Decline asks for confirmation and reports
 * "decline". The answer goes to the host as the fragment result "media_license_agreement_result"
 * with "media_license_agreement_action"; the host signs the licence (PUT through
 * MediaLicensePreferenceGate) or removes the audio. Closing the sheet reports nothing.
 */
package edu.nornedor.birds.ebird.activities.audioshare.medialicence

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareDimensions
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme
import edu.nornedor.birds.ebird.activities.audioshare.medialicence.MediaLicenseAgreementSlots as Slots

/**
 * Arguments must come from newInstance, because onCreateView calls requireArguments, which throws
 * IllegalStateException when no bundle was set. The sheet's content is drawn by
 * MediaLicenseAgreementContent inside a ComposeView.
 */
class MediaLicenseAgreementBottomSheet : BottomSheetDialogFragment() {

    /**
     * The BottomSheetDialog that super.onCreateDialog builds takes its window style from this
     * theme resource.
     */
    override fun getTheme(): Int = R.style.BottomSheetDialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast holds because BottomSheetDialogFragment's onCreateDialog returns a
        // BottomSheetDialog.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // An answer is needed before the submission goes on, so a tap outside does not close it.
        dialog.setCanceledOnTouchOutside(false)
        // The sheet's container view and its behaviour can only be reached once the dialog is
        // showing, so both are set up in the show listener.
        dialog.setOnShowListener {
            // design_bottom_sheet is the Material library's id for the sheet container. If it is
            // not found, let is skipped and the sheet keeps its default peek behaviour.
            dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)?.let {
                BottomSheetBehavior.from(it).apply {
                    // With skipCollapsed, the sheet opens fully and a drag down hides it instead
                    // of stopping at a peek height.
                    state = BottomSheetBehavior.STATE_EXPANDED
                    skipCollapsed = true
                }
            }
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = ComposeView(requireContext()).apply {
        // The composition is disposed with the fragment's view lifecycle rather than the
        // fragment's own, so it is rebuilt whenever the view is recreated.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        val args = requireArguments()
        // A missing or null argument becomes an empty string. A null licence text then gives an
        // empty title, and a null URL hides the view button through canViewAgreement.
        val licenseText = args.getString(ARG_LICENSE_TEXT).orEmpty()
        val agreementUrl = args.getString(ARG_AGREEMENT_URL).orEmpty()
        setContent {
            EBirdTheme {
                // Of these callbacks, only onAgree and onDecline produce a fragment result.
                // onViewAgreement leaves the sheet open, and onClose only dismisses it.
                MediaLicenseAgreementContent(
                    licenseText = licenseText,
                    canViewAgreement = agreementUrl.isNotEmpty(),
                    onViewAgreement = { openAgreement(agreementUrl) },
                    onAgree = { sendResult(ACTION_AGREE) },
                    onDecline = { sendResult(ACTION_DECLINE) },
                    onClose = { dismiss() },
                )
            }
        }
    }

    /**
     * Uri.parse does not validate the URL. When no installed app handles the intent, startActivity
     * throws ActivityNotFoundException, which is caught, so the sheet simply stays as it is.
     */
    private fun openAgreement(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            // No browser on the device: the short text in the sheet is all that can be shown.
        }
    }

    private fun sendResult(action: String) {
        // Set before dismissing so the host's listener, registered on the same fragment manager,
        // receives it.
        setFragmentResult(RESULT_KEY, bundleOf(RESULT_ACTION to action))
        // Either answer closes the sheet, so the user never stays on it after choosing.
        dismiss()
    }

    companion object {
        /**
         * The host registers its listener under RESULT_KEY, reads the RESULT_ACTION string from
         * the bundle and compares it with ACTION_AGREE or ACTION_DECLINE.
         */
        const val RESULT_KEY = "media_license_agreement_result"
        const val RESULT_ACTION = "media_license_agreement_action"
        const val ACTION_AGREE = "agree"
        const val ACTION_DECLINE = "decline"
        private const val ARG_LICENSE_TEXT = "license_text"
        private const val ARG_AGREEMENT_URL = "agreement_url"

        /** [licenseText] names the licence to agree to; [agreementUrl] is its full page. */
        @JvmStatic
        fun newInstance(licenseText: String?, agreementUrl: String?): MediaLicenseAgreementBottomSheet =
            MediaLicenseAgreementBottomSheet().apply {
                // bundleOf stores the null values as given; onCreateView reads them back as null
                // and maps them to empty strings.
                arguments = bundleOf(
                    ARG_LICENSE_TEXT to licenseText,
                    ARG_AGREEMENT_URL to agreementUrl,
                )
            }
    }
}

@Composable
private fun MediaLicenseAgreementContent(
    licenseText: String,
    canViewAgreement: Boolean,
    onViewAgreement: () -> Unit,
    onAgree: () -> Unit,
    onDecline: () -> Unit,
    onClose: () -> Unit,
) {
    // rememberSaveable keeps both flags across configuration changes. A checked toggle or an open
    // decline confirmation therefore survives rotation. agreed starts false, so Continue begins
    // disabled.
    var agreed by rememberSaveable { mutableStateOf(false) }
    // When true, the AlertDialog at the end is shown. onDecline can only be reached through that
    // dialog's confirm button.
    var confirmDecline by rememberSaveable { mutableStateOf(false) }

    // The column stacks the header, the scrolling body and the button row, in that order. The
    // surface background is set here because the sheet's own background comes from the dialog
    // theme.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(EBirdTheme.baseColors.baseColorSurfaceDefault)
            .padding(bottom = EBirdTheme.spacing.space_md_16),
    ) {
        // The fixed height keeps the close button and the licence title aligned like an app bar,
        // whatever the title's length.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(AudioShareDimensions.appBarHeight)
                .padding(horizontal = EBirdTheme.spacing.space_xs_4),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose, content = Slots.closeIcon)
            Text(
                text = licenseText,
                style = MaterialTheme.typography.titleMedium,
                color = EBirdTheme.baseColors.baseColorTextDefault,
                modifier = Modifier.padding(start = EBirdTheme.spacing.space_xs_4),
            )
        }

        // weight(1f, fill = false) lets the body shrink below its natural height but never grow
        // past it. With long licence text, the body scrolls and the action row stays on screen.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = EBirdTheme.spacing.space_lg_24),
            verticalArrangement = Arrangement.spacedBy(EBirdTheme.spacing.space_md_16),
        ) {
            // The toggle row carries the agreement text, so the whole row switches it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = AudioShareDimensions.AgreementToggleMinHeight)
                    .toggleable(value = agreed, role = Role.Checkbox, onValueChange = { agreed = it }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onCheckedChange is null, so the checkbox only displays the state. Taps go to the
                // row's toggleable, which keeps a single handler and one accessibility node.
                Checkbox(
                    checked = agreed,
                    onCheckedChange = null,
                    colors = CheckboxDefaults.colors(
                        checkedColor = EBirdTheme.baseColors.baseColorPrimaryDefault,
                    ),
                )
                Row(
                    modifier = Modifier.padding(start = EBirdTheme.spacing.space_sm_8),
                    content = Slots.agreementText,
                )
            }
            // canViewAgreement is false only when the agreement URL is empty.
            if (canViewAgreement) {
                val viewAgreementLabel = stringResource(R.string.menu_browser_link)
                OutlinedButton(
                    onClick = onViewAgreement,
                    modifier = Modifier.height(AudioShareDimensions.AgreementViewButtonHeight),
                    shape = RoundedCornerShape(AudioShareDimensions.pillButtonRadius),
                ) {
                    Text(
                        text = viewAgreementLabel,
                        color = EBirdTheme.baseColors.baseColorPrimaryDefault,
                    )
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = EBirdTheme.spacing.space_lg_24,
                    vertical = EBirdTheme.spacing.space_md_12,
                ),
            horizontalArrangement = Arrangement.spacedBy(EBirdTheme.spacing.space_md_12),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decline sends nothing yet; it only opens the confirmation dialog. Its label slot is
            // reused as the dialog's confirm label.
            TextButton(
                onClick = { confirmDecline = true },
                modifier = Modifier.height(AudioShareDimensions.actionButtonHeight),
                content = Slots.declineLabel,
            )
            // enabled follows agreed, so unchecking the toggle disables Continue again. weight(1f)
            // gives this button all the row width left beside Decline.
            Button(
                onClick = onAgree,
                enabled = agreed,
                modifier = Modifier
                    .weight(1f)
                    .height(AudioShareDimensions.actionButtonHeight),
                shape = RoundedCornerShape(AudioShareDimensions.pillButtonRadius),
                colors = ButtonDefaults.buttonColors(
                    containerColor = EBirdTheme.baseColors.baseColorPrimaryDefault,
                    disabledContainerColor = EBirdTheme.baseColors.baseColorNeutralWeak,
                ),
                content = Slots.continueLabel,
            )
        }
    }

    if (confirmDecline) {
        // A tap outside or a back press sets confirmDecline to false, returning to the sheet
        // without a result. Confirming calls onDecline, which sets the result and dismisses the
        // whole fragment.
        AlertDialog(
            onDismissRequest = { confirmDecline = false },
            title = Slots.declineTitle,
            text = Slots.declineMessage,
            confirmButton = {
                TextButton(onClick = onDecline, content = Slots.declineLabel)
            },
            dismissButton = {
                TextButton(onClick = { confirmDecline = false }, content = Slots.returnLabel)
            },
        )
    }
}
