/*
 * Renders the audio trim screen as a stateless Compose tree: AudioTrimContent reads one
 * AudioTrimUiState and reports user actions upward as UiEvent values through onEvent, without
 * holding or changing state itself. The same spectrogram bitmap and trim fractions feed two views:
 * a scrolling view whose playhead stays fixed at the horizontal center while the image shifts by
 * progressFraction, and the trim range bar below it, which reports TrimChanged and Seek. Dragging
 * the scrolling view turns pixel movement into a new progress fraction and emits Seek, so the view
 * only moves when the caller feeds the updated progressFraction back in. The time labels under the
 * scrolling view use the same offset formula as the image so that ticks stay aligned with it.
 */
package edu.nornedor.birds.ebird.activities.audioshare.trim

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareColors
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareDimensions
import edu.nornedor.birds.ebird.activities.audioshare.helpers.formatAudioTime
import edu.nornedor.birds.ebird.activities.audioshare.trim.AudioTrimViewModel.AudioTrimUiState
import edu.nornedor.birds.ebird.activities.audioshare.trim.AudioTrimViewModel.UiEvent
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

/**
 * Lays out the full trim screen from uiState and forwards each action to onEvent. isImportSequence
 * changes the toolbar button from back to close, adds a back button to the bottom bar, and changes
 * the save label and its enabled rule. Both the toolbar back action and the bottom-bar back action
 * send the same UiEvent.Back. This function has no remembered state, so every visible change must
 * come from a new uiState.
 */
@Composable
fun AudioTrimContent(
    uiState: AudioTrimUiState,
    onEvent: (UiEvent) -> Unit,
) {
    // The toolbar and the fixed-height spectrogram sit at the top. Everything else goes in an
    // inner column that fills the remaining height, so the bottom bar can be pushed to the bottom
    // edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(EBirdTheme.baseColors.baseColorSurfaceDefault),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Toolbar
        TrimToolbar(
            speciesName = uiState.speciesName,
            showBackButton = !uiState.isImportSequence,
            onBack = { onEvent(UiEvent.Back) },
            onClose = { onEvent(UiEvent.Close) },
        )

        // Scrolling spectrogram
        TrimSpectrogram(
            bitmap = uiState.bitmap,
            isLoading = uiState.isLoading,
            error = uiState.error,
            progressFraction = uiState.progressFraction,
            durationMs = uiState.playerState.durationMs,
            trimStartFraction = uiState.trimStartFraction,
            trimEndFraction = uiState.trimEndFraction,
            onSeek = { f -> onEvent(UiEvent.Seek(f)) },
        )

        // Controls below the spectrogram
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = EBirdTheme.spacing.space_md_16),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Title row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = EBirdTheme.spacing.space_lg_24, end = EBirdTheme.spacing.space_sm_8),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight makes the title column take all width left over by the info button,
                // which keeps the button pinned at the end of the row.
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        text = stringResource(R.string.audio_trim_title),
                        color = EBirdTheme.baseColors.baseColorTextDefault,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_xxs_2))
                    Text(
                        text = stringResource(R.string.audio_trim_subtitle),
                        color = EBirdTheme.baseColors.baseColorTextWeak,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // This button only emits InfoClicked. Whatever help it opens is decided by the
                // event handler.
                IconButton(onClick = { onEvent(UiEvent.InfoClicked) }) {
                    Icon(
                        painter = painterResource(R.drawable.lichen_ic_circle_info),
                        contentDescription = stringResource(R.string.help),
                    )
                }
            }

            Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_lg_24))

            // Trim range selector bar
            TrimSpectrogramBar(
                bitmap = uiState.bitmap,
                progressFraction = uiState.progressFraction,
                trimStartFraction = uiState.trimStartFraction,
                trimEndFraction = uiState.trimEndFraction,
                onTrimChanged = { start, end ->
                    onEvent(UiEvent.TrimChanged(start, end))
                },
                onSeek = { f -> onEvent(UiEvent.Seek(f)) },
            )

            // These consecutive spacers add up to one gap between the trim bar and the play
            // button.
            Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_sm_8))

            Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_lg_24))

            Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_md_16))

            // Play/Pause button
            IconButton(
                onClick = { onEvent(UiEvent.PlayPause) },
                modifier = Modifier
                    .size(AudioShareDimensions.playButtonSize)
                    .clip(CircleShape)
                    .background(EBirdTheme.baseColors.baseColorTextDefault),
            ) {
                // Both the icon and its content description follow playerState.isPlaying, so the
                // button shows pause while audio plays and play otherwise.
                val playing = uiState.playerState.isPlaying
                Icon(
                    painter = painterResource(
                        if (playing) R.drawable.ic_pause_24 else R.drawable.ic_play_arrow_24,
                    ),
                    contentDescription = stringResource(
                        if (playing) R.string.cd_pause else R.string.cd_play,
                    ),
                    modifier = Modifier.size(EBirdTheme.spacing.space_lg_32),
                    tint = EBirdTheme.baseColors.baseColorSurfaceDefault,
                )
            }

            Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_md_16))

            // Estimated file size + warning
            if (uiState.estimatedFileSize.isNotEmpty()) {
                // This row is composed only when estimatedFileSize is non-empty. The string is
                // inserted as-is into the audio_trim_estimated_size resource.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(EBirdTheme.spacing.space_xs_4),
                ) {
                    // When the size is over the limit, a warning icon appears and the text below
                    // switches to the warning color. Otherwise only the weak-colored text shows.
                    if (uiState.fileSizeExceedsLimit) {
                        Icon(
                            painter = painterResource(R.drawable.ic_warning),
                            contentDescription = stringResource(R.string.audio_trim_size_warning),
                            modifier = Modifier.size(EBirdTheme.spacing.space_md_16),
                            tint = EBirdTheme.baseColors.baseColorWarningDefault,
                        )
                    }
                    Text(
                        text = stringResource(R.string.audio_trim_estimated_size, uiState.estimatedFileSize),
                        color = if (uiState.fileSizeExceedsLimit) {
                            EBirdTheme.baseColors.baseColorWarningDefault
                        } else {
                            EBirdTheme.baseColors.baseColorTextWeak
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Because the inner column fills the screen, this weighted spacer takes the leftover
            // height and pushes the bottom bar down to the bottom.
            Spacer(modifier = Modifier.weight(1f))

            // Bottom buttons
            TrimBottomBar(
                isTrimming = uiState.isTrimming,
                isImportSequence = uiState.isImportSequence,
                hasUnsavedChanges = uiState.hasUnsavedChanges,
                onBack = { onEvent(UiEvent.Back) },
                onSave = { onEvent(UiEvent.Save) },
            )

            Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_md_16))
        }
    }
}

// ── Scrolling spectrogram content ──

@Composable
private fun TrimSpectrogram(
    bitmap: Bitmap?,
    isLoading: Boolean,
    error: String?,
    progressFraction: Float,
    durationMs: Long,
    trimStartFraction: Float,
    trimEndFraction: Float,
    onSeek: (Float) -> Unit,
) {
    // The box has a fixed height, so the layout keeps its size when switching between spinner,
    // error text and spectrogram.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(AudioShareDimensions.spectrogramHeight)
            .background(EBirdTheme.baseColors.baseColorSurfaceContainerWeak),
        contentAlignment = Alignment.Center,
    ) {
        // Branch order sets precedence: loading wins over error, and error wins over a bitmap. If
        // none applies (not loading, no error, no bitmap), the box stays empty apart from its
        // background.
        when {
            isLoading -> CircularProgressIndicator(
                modifier = Modifier.size(EBirdTheme.spacing.space_lg_32),
                color = EBirdTheme.baseColors.baseColorPrimaryDefault,
            )
            error != null -> Text(
                text = error,
                color = EBirdTheme.baseColors.baseColorTextWeak,
                style = MaterialTheme.typography.bodySmall,
            )
            // Reached only when the bitmap is non-null and there is no loading or error, so the
            // scrolling content can take a non-null Bitmap.
            bitmap != null -> TrimSpectrogramScrollingContent(
                bitmap = bitmap,
                progressFraction = progressFraction,
                durationMs = durationMs,
                trimStartFraction = trimStartFraction,
                trimEndFraction = trimEndFraction,
                onSeek = onSeek,
            )
        }
    }
}

/**
 * Draws the spectrogram scrolled so the current progress sits under a center playhead, with the
 * trim range tinted and the rest dimmed. A duration badge sits in the corner and a tick/label
 * strip runs underneath. Horizontal drags become Seek fractions. The image area gets its height
 * from the weighted box, and the label strip is given that same height so both views compute the
 * same scale.
 */
@Composable
private fun TrimSpectrogramScrollingContent(
    bitmap: Bitmap,
    progressFraction: Float,
    durationMs: Long,
    trimStartFraction: Float,
    trimEndFraction: Float,
    onSeek: (Float) -> Unit,
) {
    // Remembered so the measurer survives recompositions and can be reused by drawTimeLabels for
    // every tick label.
    val textMeasurer = rememberTextMeasurer()
    // Converted on each recomposition so the Canvas can draw it through drawImage.
    val imageBitmap: ImageBitmap = bitmap.asImageBitmap()
    // The pointerInput block below is keyed only on bitmap width and duration, so it is not
    // restarted when progress changes. Reading progress through this updated state lets each drag
    // start from the latest value instead of the one captured when the gesture detector was first
    // set up.
    val currentProgressFraction by rememberUpdatedState(progressFraction)

    // Theme and share colors are read here during composition and passed into the draw lambdas as
    // plain Color values.
    val surfaceContainerWeak = EBirdTheme.baseColors.baseColorSurfaceContainerWeak
    val textDefault = EBirdTheme.baseColors.baseColorTextDefault
    val textWeak = EBirdTheme.baseColors.baseColorTextWeak
    val surfaceDefault = EBirdTheme.baseColors.baseColorSurfaceDefault
    val trimDimOverlay = AudioShareColors.trimDimOverlay

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Spectrogram scrolls under a fixed center playhead
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clipToBounds()
                .pointerInput(bitmap.width, durationMs) {
                    // The pixel drag is converted into a fraction of the displayed image width,
                    // not of the screen width. Example: bitmap 1000×200 and box height 400 give
                    // scale 2 and a displayed width of 2000 px. Dragging 100 px to the left gives
                    // dragAmount -100, so deltaFraction is +0.05 and playback moves forward. The
                    // result is clamped to 0..1.
                    detectHorizontalDragGestures { change, dragAmount ->
                        change.consume()
                        val imageHeight = bitmap.height.toFloat()
                        val imageWidth = bitmap.width.toFloat()
                        // size here is the pointer-input area in pixels. The image is scaled to
                        // fit its height, the same rule drawAudioTrimSpectrogram uses.
                        val scale = size.height / imageHeight
                        val displayedWidth = imageWidth * scale
                        val deltaFraction = -dragAmount / displayedWidth
                        onSeek((currentProgressFraction + deltaFraction).coerceIn(0f, 1f))
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // Draws background gap, image, trim overlays and playhead in one pass. The box's
            // clipToBounds hides anything drawn past the edges.
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawAudioTrimSpectrogram(
                    bitmap = bitmap,
                    progressFraction = progressFraction,
                    imageBitmap = imageBitmap,
                    surfaceContainerColor = surfaceContainerWeak,
                    dimOverlayColor = trimDimOverlay,
                    playheadColor = textDefault,
                    trimStartFraction = trimStartFraction,
                    trimEndFraction = trimEndFraction,
                )
            }
            // Duration overlay
            Text(
                text = formatAudioTime(durationMs),
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(EBirdTheme.spacing.space_sm_8)
                    .background(
                        textDefault.copy(alpha = 0.5f),
                        MaterialTheme.shapes.extraSmall,
                    )
                    .padding(horizontal = EBirdTheme.spacing.space_xs_4, vertical = EBirdTheme.spacing.space_xxs_2),
                color = surfaceDefault,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // Time labels below spectrogram
        val density = LocalDensity.current
        // The label strip's canvas is only as tall as the time bar, so it cannot work out the
        // image scale from its own size. This passes the height the weighted image box gets (total
        // spectrogram height minus the time bar), so the tick positions use the same scale as the
        // image.
        val spectrogramHeightPx = with(density) {
            (AudioShareDimensions.spectrogramHeight - AudioShareDimensions.timeBarHeight).toPx()
        }

        // The time strip sits directly under the image box and clips labels that run past its
        // edges.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AudioShareDimensions.timeBarHeight)
                .background(surfaceDefault)
                .clipToBounds(),
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawTimeLabels(
                    bitmapWidth = bitmap.width,
                    bitmapHeight = bitmap.height,
                    progressFraction = progressFraction,
                    durationMs = durationMs,
                    textMeasurer = textMeasurer,
                    textColor = textWeak,
                    spectrogramCanvasHeight = spectrogramHeightPx,
                )
            }
        }
    }
}

// ── Canvas drawing functions ──

private fun DrawScope.drawAudioTrimSpectrogram(
    bitmap: Bitmap,
    progressFraction: Float,
    imageBitmap: ImageBitmap,
    surfaceContainerColor: Color,
    dimOverlayColor: Color,
    playheadColor: Color,
    trimStartFraction: Float,
    trimEndFraction: Float,
) {
    // The image is scaled to the canvas height and shifted so the point at progressFraction lands
    // on centerX. Example: canvas 800×400 and bitmap 1000×200 give scale 2 and scaledWidth 2000.
    // At progress 0.25, offsetX = 400 − 500 = −100. At progress 0, offsetX = 400, so the image
    // starts at the playhead.
    val w = size.width
    val h = size.height
    val centerX = w / 2f
    val scale = h / bitmap.height.toFloat()
    val scaledWidth = bitmap.width * scale
    val offsetX = centerX - progressFraction * scaledWidth

    // Draw empty space before the image starts
    if (offsetX > 0) {
        // When the image starts right of the left edge (early in playback), the gap before it is
        // filled with the container color.
        drawRect(
            color = surfaceContainerColor,
            topLeft = Offset(0f, 0f),
            size = androidx.compose.ui.geometry.Size(offsetX, h),
        )
    }

    // Draw spectrogram
    drawImage(
        image = imageBitmap,
        srcOffset = IntOffset.Zero,
        srcSize = IntSize(bitmap.width, bitmap.height),
        dstOffset = IntOffset(offsetX.toInt(), 0),
        dstSize = IntSize(scaledWidth.toInt(), h.toInt()),
    )

    // Selection tint over the trimmed range
    val trimLeftX = offsetX + trimStartFraction * scaledWidth
    // Trim edges are mapped to screen x the same way as the progress point, then clamped to the
    // canvas to size the tint.
    val trimRightX = offsetX + trimEndFraction * scaledWidth
    val clippedLeft = trimLeftX.coerceIn(0f, w)
    val clippedRight = trimRightX.coerceIn(0f, w)

    // The tint is drawn only when some of the selection is on screen. If both edges clamp to the
    // same side, the width would be zero.
    if (clippedRight > clippedLeft) {
        drawRect(
            color = AudioShareColors.selectionTint,
            topLeft = Offset(clippedLeft, 0f),
            size = androidx.compose.ui.geometry.Size(clippedRight - clippedLeft, h),
        )
    }

    // Dim regions outside the selection
    if (trimLeftX > 0) {
        // Dims from the left edge up to the trim start. Clamping the width to w means a trim start
        // past the right edge dims the whole canvas.
        drawRect(
            color = dimOverlayColor,
            topLeft = Offset(0f, 0f),
            size = androidx.compose.ui.geometry.Size(trimLeftX.coerceIn(0f, w), h),
        )
    }
    // Dims from the trim end to the right edge. The start is clamped to 0, so an end that is
    // already scrolled off to the left dims everything visible. Any excess width is cut off by the
    // box's clipping.
    if (trimRightX < w) {
        val clampedRight = trimRightX.coerceIn(0f, w)
        drawRect(
            color = dimOverlayColor,
            topLeft = Offset(clampedRight, 0f),
            size = androidx.compose.ui.geometry.Size((w - trimRightX).coerceAtLeast(0f), h),
        )
    }

    // Playhead line
    drawLine(
        color = playheadColor,
        start = Offset(centerX, 0f),
        end = Offset(centerX, h),
        strokeWidth = AudioShareDimensions.playheadStrokeWidth.toPx(),
    )
}

/**
 * Draws tick lines and time labels that scroll in step with the spectrogram. It picks the smallest
 * interval from a fixed list whose on-screen spacing fits a label, then walks time from 0 to
 * durationMs. Only ticks near the visible area are measured and drawn.
 */
private fun DrawScope.drawTimeLabels(
    bitmapWidth: Int,
    bitmapHeight: Int,
    progressFraction: Float,
    durationMs: Long,
    textMeasurer: TextMeasurer,
    textColor: Color,
    spectrogramCanvasHeight: Float,
) {
    // A zero or negative duration would divide by zero in the position math, and a zero-width
    // bitmap leaves nothing to align with, so nothing is drawn in either case.
    if (durationMs <= 0 || bitmapWidth <= 0) return

    val w = size.width
    // Same fit-to-height scaling as the image, but using the image area's height passed in rather
    // than this canvas's own height.
    val spectrogramCanvasWidth = bitmapWidth * (spectrogramCanvasHeight / bitmapHeight)
    val centerX = w / 2f
    // Identical to the image offset, so the tick for time t sits exactly under the image column
    // for t/durationMs.
    val offsetX = centerX - progressFraction * spectrogramCanvasWidth

    val style = TextStyle(
        color = textColor,
        fontSize = AudioShareDimensions.timeLabelFontSize,
    )

    val tickWidth = AudioShareDimensions.timeTickWidth.toPx()
    val tickPadding = AudioShareDimensions.timeTickPadding.toPx()
    val labelOffset = AudioShareDimensions.timeLabelOffset.toPx()

    // The width of "0:00", plus the label offset and 8 px, is the smallest spacing between ticks
    // that still leaves room for a label.
    val measuredZero = textMeasurer.measure("0:00", style)
    val minPixelGapBetweenTicks = measuredZero.size.width + labelOffset + 8f

    val intervals = longArrayOf(1000, 2000, 5000, 10000, 15000, 30000, 60000, 120000, 300000)
    // Picks the first interval whose pixel spacing meets the minimum. Example: 60 s of audio
    // across 2000 px with a 50 px minimum gives 1 s → 33.3 px (too tight), then 2 s → 66.7 px, so
    // ticks fall every 2 s. If nothing fits, the largest interval is used.
    val intervalMs = intervals.firstOrNull { ms ->
        val pixelInterval = (ms.toFloat() / durationMs) * spectrogramCanvasWidth
        pixelInterval >= minPixelGapBetweenTicks
    } ?: intervals.last()

    var time = 0L
    // The loop is inclusive, so a tick lands on durationMs itself when the duration is an exact
    // multiple of the interval.
    while (time <= durationMs) {
        val x = offsetX + (time.toFloat() / durationMs) * spectrogramCanvasWidth
        // The 50 px margin keeps ticks just off either edge, so a label whose tick is slightly
        // off-screen can still appear partly at the edge.
        if (x > -50f && x < w + 50f) {
            drawLine(
                color = textColor.copy(alpha = 0.3f),
                start = Offset(x, tickPadding),
                end = Offset(x, size.height - tickPadding),
                strokeWidth = tickWidth,
            )
            // Each label is measured separately because its text and width change with the time.
            val measured = textMeasurer.measure(formatAudioTime(time), style)
            val labelX = x + labelOffset
            // Centers the label vertically in the strip. labelX puts it just to the right of its
            // tick.
            val labelY = (size.height - measured.size.height) / 2f
            drawText(
                textLayoutResult = measured,
                topLeft = Offset(labelX, labelY),
            )
        }
        // Advances by the chosen interval, so the number of iterations is about durationMs /
        // intervalMs + 1.
        time += intervalMs
    }
}

// ── Toolbar and bottom bar ──

@Composable
private fun TrimToolbar(
    speciesName: String,
    showBackButton: Boolean,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    // Adds a small top gap, then a row holding the button and the title, then a bottom gap.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_xs_4))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = EBirdTheme.spacing.space_md_12),
        ) {
            // One button serves two roles: back (chevron) when showBackButton is true, and close
            // otherwise. Since the caller passes !isImportSequence, the import flow shows close
            // here and puts its back button in the bottom bar instead.
            IconButton(
                onClick = if (showBackButton) onBack else onClose,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .clip(RoundedCornerShape(50))
                    .size(AudioShareDimensions.iconButtonTouchTarget),
            ) {
                Icon(
                    painter = painterResource(
                        if (showBackButton) R.drawable.ic_chevron_left else R.drawable.ic_baseline_close_24px,
                    ),
                    contentDescription = stringResource(
                        if (showBackButton) R.string.back else R.string.edits_close_button,
                    ),
                    tint = EBirdTheme.baseColors.baseColorIconDefault,
                )
            }
            // The title is centered in the whole box, independent of the button's width. Long
            // species names are cut to one ellipsized line.
            Text(
                text = speciesName,
                modifier = Modifier.align(Alignment.Center),
                color = EBirdTheme.baseColors.baseColorTextDefault,
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_sm_8))
    }
}

/**
 * Shows the primary save/continue button, plus a round back button in the import flow. While
 * trimming, the button is disabled and shows a spinner instead of its label.
 */
@Composable
private fun TrimBottomBar(
    isTrimming: Boolean,
    isImportSequence: Boolean,
    hasUnsavedChanges: Boolean,
    onBack: () -> Unit,
    onSave: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = EBirdTheme.spacing.space_lg_24),
        horizontalArrangement = Arrangement.spacedBy(EBirdTheme.spacing.space_md_12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the import flow gets this back button, because its toolbar shows close instead of
        // back.
        if (isImportSequence) {
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.size(AudioShareDimensions.iconButtonTouchTarget),
                shape = CircleShape,
                contentPadding = PaddingValues(0.dp),
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_chevron_left),
                    contentDescription = stringResource(R.string.back),
                    tint = EBirdTheme.baseColors.baseColorIconDefault,
                )
            }
        }
        // Import flow only needs the trim to finish; otherwise there must be something to save
        val enabled = if (isImportSequence) !isTrimming else !isTrimming && hasUnsavedChanges
        // Example of the enabled rule: in the import flow with no unsaved changes and no trim
        // running, the button is enabled. Outside the import flow, the same state disables it.
        Button(
            onClick = onSave,
            modifier = Modifier
                .weight(1f)
                .height(AudioShareDimensions.iconButtonTouchTarget),
            enabled = enabled,
            shape = RoundedCornerShape(EBirdTheme.spacing.space_lg_24),
            colors = ButtonDefaults.buttonColors(
                containerColor = EBirdTheme.baseColors.baseColorPrimaryDefault,
            ),
        ) {
            // While a trim runs, a spinner replaces the label. The enabled rule has already
            // disabled the button, so Save cannot be sent twice from here.
            if (isTrimming) {
                CircularProgressIndicator(
                    modifier = Modifier.size(EBirdTheme.spacing.space_lg_24),
                    color = EBirdTheme.baseColors.baseColorSurfaceDefault,
                    strokeWidth = EBirdTheme.spacing.space_xxs_2,
                )
            } else {
                Text(
                    text = stringResource(
                        if (isImportSequence) R.string.audio_trim_continue else R.string.audio_trim_save,
                    ),
                    color = EBirdTheme.baseColors.baseColorSurfaceDefault,
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}
