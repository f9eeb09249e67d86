package edu.nornedor.birds.ebird.activities.audioshare.helpers

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Dimension constants shared across the audio-share Compose screens. */
object AudioShareDimensions {

    // Spectrogram
    val spectrogramHeight = 240.dp

    // Time ruler
    val timeBarHeight = 24.dp

    // Playback button (FAB)
    val playButtonSize = 56.dp

    // Action buttons
    val actionButtonHeight = 56.dp

    // Icon buttons
    val iconButtonTouchTarget = 48.dp
    val iconSize = 24.dp

    // Trim bar
    val trimBarHeight = 80.dp
    val trimHandleWidth = 28.dp
    /**
     * RoundedCornerShape(50) is a percentage, so each corner takes half the shorter side and the
     * ends are fully round at any size.
     */
    val pillShape = RoundedCornerShape(50)

    // Corner radius
    val trimBarCornerRadius = 12.dp

    // App bar
    val appBarHeight = 64.dp
    val DragIndicatorWidth = 36.dp
    val appBarTitleEndPaddingWithAction = 80.dp

    // Text field
    val textFieldCornerRadius = 8.dp

    // Review buttons full pill – 200.dp far exceeds button height, giving a fully-rounded shape
    val reviewButtonsCornerRadius = 200.dp

    // Full pill radius for non-button shapes — 200.dp gives a fully-rounded pill regardless of element height
    val pillButtonRadius = 200.dp

    // Playhead indicator
    val playheadStrokeWidth = 1.dp
    val toolbarPlayheadStrokeWidth = 1.dp

    // Time labels
    val timeLabelFontSize = 11.sp
    val timeTickWidth = 1.dp
    val timeTickPadding = 2.dp
    val timeLabelOffset = 4.dp

    // Trim handle detail
    val handleOverflow = 2.dp
    /**
     * Larger than TrimHandleWidth (28.dp), so the handle is easier to grab than it looks.
     */
    val handleTouchTarget = 32.dp
    val handleShadowOffsetY = 3.dp
    val handleShadowSpreadX = 1.dp
    val handleGripLineWidth = 1.5.dp
    val handleGripLineSpacing = 3.dp
    /**
     * The grip offset and height are fractions of the handle size, so they scale with it.
     */
    const val HandleGripCenterOffsetFraction = 0.1f
    const val HandleGripHeightFraction = 0.20f

    // Outlined button border
    val outlinedButtonBorderWidth = 1.dp

    // Divider
    val dividerHeight = 1.dp
    val smallIconSize = 20.dp
    val dialogMaxWidth = 360.dp
    val AgreementViewButtonHeight = 40.dp
    val AgreementToggleMinHeight = 96.dp
    val failedUploadIconSize = 44.dp
    val failedUploadDividerInset = 136.dp
    val failedUploadSheetHandleWidth = 35.dp

    // Trim fractions
    const val MinHandleSeparation = 0.02f

    // Bottom sheet height
    const val BottomSheetMaxHeightFraction = 0.92f

}
