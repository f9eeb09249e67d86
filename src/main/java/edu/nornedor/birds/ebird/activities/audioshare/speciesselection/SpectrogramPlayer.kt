package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareDimensions
import edu.nornedor.birds.ebird.activities.audioshare.helpers.formatAudioTime
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Scrolling spectrogram player with a fixed center playhead.
 *
 * Shows a scrolling spectrogram with a stationary vertical line in the center.
 * The spectrogram scrolls under the playhead during playback. Play/pause via
 * tap on the spectrogram body. Seek via horizontal drag gesture.
 *
 * @param state The spectrogram UI state.
 * @param onPlayPause Called when play/pause button is tapped.
 * @param onSeek Called with a fraction (0.0–1.0) when user seeks by dragging.
 * @param modifier Modifier for the player container.
 */
@Composable
fun SpectrogramPlayer(
    state: SpectrogramUiState,
    onPlayPause: () -> Unit,
    onSeek: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(AudioShareDimensions.spectrogramHeight)
                .background(EBirdTheme.baseColors.baseColorSurfaceContainerHint),
        contentAlignment = Alignment.Center,
    ) {
        // The order sets priority: loading wins over an error, and an error wins over a bitmap.
        // With no bitmap, no error and not loading, only the background shows.
        when {
            state.isLoading -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(EBirdTheme.spacing.space_lg_32),
                    color = EBirdTheme.baseColors.baseColorPrimaryDefault,
                )
            }
            state.error != null -> {
                Text(
                    text = state.error,
                    color = EBirdTheme.baseColors.baseColorTextWeak,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            state.bitmap != null -> {
                SpectrogramScrollingContent(
                    bitmap = state.bitmap,
                    isPlaying = state.playerState.isPlaying,
                    progressFraction = state.progressFraction,
                    durationMs = state.playerState.durationMs,
                    currentPositionMs = state.playerState.currentPositionMs,
                    onPlayPause = onPlayPause,
                    onSeek = onSeek,
                )
            }
        }
    }
}

/**
 * The scrolling spectrogram content with fixed center playhead.
 *
 * - Tap on the spectrogram body → play/pause (via detectTapGestures)
 * - Drag horizontally → seek (via detectHorizontalDragGestures)
 */
@Composable
private fun SpectrogramScrollingContent(
    bitmap: Bitmap,
    isPlaying: Boolean,
    progressFraction: Float,
    durationMs: Long,
    currentPositionMs: Long,
    onPlayPause: () -> Unit,
    onSeek: (Float) -> Unit,
) {
    val textMeasurer = rememberTextMeasurer()
    // Converted on every recomposition. The Canvas draws this wrapper, while the drag math uses
    // the source bitmap's pixel size.
    val spectrogramBitmap = bitmap.asImageBitmap()

    // Latest progress for the drag gesture callback, so the gesture input
    // isn't restarted whenever progressFraction changes.
    val latestProgress = rememberUpdatedState(progressFraction)

    // Show elapsed time once playback has started
    val showCurrentTime =
        remember {
            mutableStateOf(false)
        }
    // The flag is only ever set, never cleared. Once playback has started, the label keeps showing
    // the position even after a seek back to 0.
    if (isPlaying || currentPositionMs > 0) showCurrentTime.value = true

    // Measured pixel height of the weighted spectrogram area, used to scale the ticks below.
    val spectrogramAreaHeight = remember { mutableStateOf(0f) }

    // Colors read from theme at composable scope for use in the draw lambdas
    val surfaceContainerBg = EBirdTheme.baseColors.baseColorSurfaceContainerHint
    val playheadColor = EBirdTheme.baseColors.baseColorTextDefault
    val textColor = EBirdTheme.baseColors.baseColorTextWeak
    val contentColor = EBirdTheme.baseColors.baseColorSurfaceDefault

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Spectrogram area ──
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .onSizeChanged { spectrogramAreaHeight.value = it.height.toFloat() }
                    .clipToBounds()
                    .pointerInput(Unit) {
                        detectTapGestures { onPlayPause() }
                    }.pointerInput(bitmap.width, durationMs) {
                        detectHorizontalDragGestures { change, dragAmount ->
                            change.consume()
                            // Scale matches the Canvas below, since this Box and the Canvas share
                            // the same height. The bitmap is stretched to the area's height with
                            // its aspect ratio kept, so its on-screen width is what one full
                            // fraction of progress spans.
                            val heightScale =
                                size.height.toFloat() / bitmap.height
                            val scaledBitmapWidth =
                                bitmap.width * heightScale
                            // Dragging right (positive dragAmount) moves the spectrogram right, so
                            // playback goes back: the sign is flipped. Example: a 3000 px scaled
                            // bitmap dragged 300 px left moves progress forward by 0.1.
                            val deltaFraction = -dragAmount / scaledBitmapWidth
                            val newProgress =
                                (latestProgress.value + deltaFraction).coerceIn(0f, 1f)
                            onSeek(newProgress)
                        }
                    },
            contentAlignment = Alignment.Center,
        ) {
            Canvas(
                modifier = Modifier.fillMaxSize(),
            ) {
                val canvasWidth = size.width
                val canvasHeight = size.height
                val centerX = canvasWidth / 2f

                // Calculate the scaled bitmap width
                val heightScale = canvasHeight / bitmap.height
                val scaledBitmapWidth = bitmap.width * heightScale

                // Calculate offset to position current progress at center
                val xOffset = centerX - progressFraction * scaledBitmapWidth

                // Background left of the bitmap start, capped at the playhead — drawn first so
                // the bitmap renders on top if they overlap.
                val endOfProgressBg = xOffset.coerceAtLeast(0f)
                // The left background never reaches past the center line, even when the bitmap
                // starts to the right of it.
                val endOfLeftBg = centerX.coerceAtMost(endOfProgressBg)
                drawRect(
                    color = surfaceContainerBg,
                    topLeft = Offset.Zero,
                    size = Size(endOfLeftBg, canvasHeight),
                )

                // Draw the spectrogram bitmap on top of the left background
                drawImage(
                    image = spectrogramBitmap,
                    srcOffset = IntOffset.Zero,
                    srcSize = IntSize(bitmap.width, bitmap.height),
                    dstOffset = IntOffset(xOffset.toInt(), 0),
                    dstSize =
                        IntSize(
                            scaledBitmapWidth.toInt(),
                            canvasHeight.toInt(),
                        ),
                )

                // Background over the whole area left of the bitmap start
                if (xOffset > 0f) {
                    drawRect(
                        color = surfaceContainerBg,
                        topLeft = Offset.Zero,
                        size = Size(xOffset, canvasHeight),
                    )
                }

                // Center playhead line — drawn last so it always renders above the bitmap
                drawLine(
                    color = playheadColor,
                    start = Offset(centerX, 0f),
                    end = Offset(centerX, canvasHeight),
                    strokeWidth = AudioShareDimensions.playheadStrokeWidth.toPx(),
                )
            }

            IconButton(
                onClick = onPlayPause,
                modifier =
                    Modifier
                        .size(AudioShareDimensions.playButtonSize)
                        .clip(CircleShape)
                        .background(playheadColor.copy(alpha = 0.7f)),
            ) {
                Icon(
                    painter =
                        painterResource(
                            if (isPlaying) {
                                R.drawable.ic_pause_24
                            } else {
                                R.drawable.ic_play_arrow_24
                            },
                        ),
                    contentDescription = stringResource(if (isPlaying) R.string.cd_pause else R.string.cd_play),
                    modifier = Modifier.size(EBirdTheme.spacing.space_lg_32),
                    tint = contentColor,
                )
            }

            // Time indicator — shows the duration until playback has started, then the current position
            Text(
                text = formatAudioTime(if (showCurrentTime.value) currentPositionMs else durationMs),
                modifier =
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(EBirdTheme.spacing.space_sm_8)
                        .background(
                            color = playheadColor.copy(alpha = 0.5f),
                            shape = MaterialTheme.shapes.extraSmall,
                        ).padding(
                            horizontal = EBirdTheme.spacing.space_xs_4,
                            vertical = EBirdTheme.spacing.space_xxs_2,
                        ),
                color = contentColor,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // Measured pixel height of the spectrogram area, read when the ticks are drawn so that their
        // scale matches the spectrogram area's height.
        val spectrogramCanvasHeight = spectrogramAreaHeight

        // ── Time indicator bar ──
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(AudioShareDimensions.timeBarHeight)
                    .background(contentColor)
                    .clipToBounds(),
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(
                modifier = Modifier.fillMaxSize(),
            ) {
                drawTimeLabels(
                    bitmapWidth = bitmap.width,
                    bitmapHeight = bitmap.height,
                    progressFraction = progressFraction,
                    durationMs = durationMs,
                    textMeasurer = textMeasurer,
                    textColor = textColor,
                    spectrogramCanvasHeight = spectrogramCanvasHeight.value,
                )
            }
        }
    }
}

/**
 * Draws time markers along the spectrogram based on the actual audio duration.
 *
 * Picks a "nice" tick interval based on the zoom level so labels don't overlap.
 * Each tick shows the elapsed time at that position on the spectrogram.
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
    // Guards the divisions by durationMs and keeps a zero-width bitmap from giving zero spacing.
    // With no valid duration, no ticks are drawn.
    if (durationMs <= 0 || bitmapWidth <= 0) return

    val canvasWidth = size.width
    val canvasHeight = size.height
    val centerX = canvasWidth / 2f
    // Uses the spectrogram area's measured height, not this bar's own height. This makes the ticks
    // line up with the bitmap scaled in the area above, which is scaled by its own canvas height.
    val heightScale = spectrogramCanvasHeight / bitmapHeight
    val scaledBitmapWidth = bitmapWidth * heightScale
    val xOffset = centerX - progressFraction * scaledBitmapWidth

    val textStyle = TextStyle(color = textColor, fontSize = AudioShareDimensions.timeLabelFontSize)
    val tickWidth = AudioShareDimensions.timeTickWidth.toPx()
    val tickPadding = AudioShareDimensions.timeTickPadding.toPx()
    val labelOffset = AudioShareDimensions.timeLabelOffset.toPx()

    // Choose the smallest interval whose spacing fits a label plus a gap
    val minPixelSpacing = textMeasurer.measure("0:00", textStyle).size.width + labelOffset + 8f
    val niceIntervals = longArrayOf(1000, 2000, 5000, 10_000, 15_000, 30_000, 60_000, 120_000, 300_000)
    // Example: a 60 s clip on a 3000 px scaled bitmap gives 50 px per second. With a 60 px
    // minimum, 1000 ms fails (50 px) and 2000 ms passes (100 px). If no interval fits, the largest
    // one is used, and its labels may overlap.
    val targetIntervalMs =
        niceIntervals.firstOrNull { intervalMs ->
            val pixelsPerInterval =
                (intervalMs.toFloat() / durationMs).times(scaledBitmapWidth)
            pixelsPerInterval >= minPixelSpacing
        } ?: niceIntervals.last()

    // Labels start just right of their tick.

    var timeMs = 0L
    // Walks every tick from 0 to the duration, including the end when it falls on the interval.
    // Only ticks near the visible area are drawn.
    while (timeMs <= durationMs) {
        val progressFractionForTick =
            timeMs.toFloat() / durationMs
        val tickXInBitmap = progressFractionForTick * scaledBitmapWidth
        val tickX = xOffset + tickXInBitmap

        // The 50 px margin keeps a tick just off the left edge drawing, so its label can still
        // slide into view.
        if (tickX > -50f && tickX < canvasWidth + 50f) {
            drawLine(
                color = textColor.copy(alpha = 0.3f),
                start = Offset(tickX, tickPadding),
                end = Offset(tickX, canvasHeight - tickPadding),
                strokeWidth = tickWidth,
            )

            val label = formatAudioTime(timeMs)
            val measuredText = textMeasurer.measure(label, textStyle)
            // Centers the label vertically within the bar.
            val labelY = (canvasHeight - measuredText.size.height) / 2f
            drawText(
                textLayoutResult = measuredText,
                topLeft = Offset(tickX + labelOffset, labelY),
            )
        }

        timeMs += targetIntervalMs
    }
}
