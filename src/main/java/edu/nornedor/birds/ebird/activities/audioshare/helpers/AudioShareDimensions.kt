package edu.nornedor.birds.ebird.activities.audioshare.helpers

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Dimension constants shared across the audio-share Compose screens. */
object AudioShareDimensions {

    // Spectrogram
    val SpectrogramHeight = 240.dp

    // Time ruler
    val TimeBarHeight = 24.dp

    // Playback button (FAB)
    val PlayButtonSize = 56.dp

    // Action buttons
    val ActionButtonHeight = 56.dp

    // Icon buttons
    val IconButtonTouchTarget = 48.dp

    // Trim bar
    val TrimBarHeight = 80.dp
    val TrimHandleWidth = 28.dp
    /**
     * RoundedCornerShape(50) is a percentage, so each corner takes half the shorter side and the
     * ends are fully round at any size.
     */
    val PillShape = RoundedCornerShape(50)

    // Corner radius
    val TrimBarCornerRadius = 12.dp

    // App bar
    val AppBarHeight = 64.dp
    val DragIndicatorWidth = 36.dp
    val AppBarTitleEndPaddingWithAction = 80.dp

    // Text field
    val TextFieldCornerRadius = 8.dp

    // Review buttons full pill – 200.dp far exceeds button height, giving a fully-rounded shape
    val reviewButtonsCornerRadius = 200.dp

    // Full pill radius for non-button shapes — 200.dp gives a fully-rounded pill regardless of element height
    val PillButtonRadius = 200.dp

    // Playhead indicator
    val PlayheadStrokeWidth = 1.dp
    val ToolbarPlayheadStrokeWidth = 1.dp

    // Time labels
    val TimeLabelFontSize = 11.sp
    val TimeTickWidth = 1.dp
    val TimeTickPadding = 2.dp
    val TimeLabelOffset = 4.dp

    // Trim handle detail
    val HandleOverflow = 2.dp
    /**
     * Larger than TrimHandleWidth (28.dp), so the handle is easier to grab than it looks.
     */
    val HandleTouchTarget = 32.dp
    val HandleShadowOffsetY = 3.dp
    val HandleShadowSpreadX = 1.dp
    val HandleGripLineWidth = 1.5.dp
    val HandleGripLineSpacing = 3.dp
    /**
     * The grip offset and height are fractions of the handle size, so they scale with it.
     */
    const val HandleGripCenterOffsetFraction = 0.1f
    const val HandleGripHeightFraction = 0.20f

    // Outlined button border
    val OutlinedButtonBorderWidth = 1.dp

    // Divider
    val DividerHeight = 1.dp
    val SmallIconSize = 20.dp
    val DialogMaxWidth = 360.dp
    val AgreementViewButtonHeight = 40.dp
    val AgreementToggleMinHeight = 96.dp
    val FailedUploadIconSize = 44.dp
    val FailedUploadDividerInset = 136.dp
    val FailedUploadSheetHandleWidth = 35.dp

    // Trim fractions
    const val MinHandleSeparation = 0.02f

    // Bottom sheet height
    const val BottomSheetMaxHeightFraction = 0.92f

}
