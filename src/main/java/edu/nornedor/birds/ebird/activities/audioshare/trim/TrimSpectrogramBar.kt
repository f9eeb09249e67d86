/*
 * Draws a spectrogram image as a rounded bar with two draggable trim handles, dimmed areas outside
 * the selected range and a playhead line, and turns taps and horizontal drags into seek and trim
 * callbacks. The composable keeps its own copy of the start and end fractions so the handles
 * follow the finger at once, and resets that copy whenever the caller passes new fractions. Tap,
 * drag and drawing code all use the same mapping: a fraction f sits at handleHalf + f * (width -
 * handleWidth), which leaves half a handle of room at each end. Each drag step reports the new
 * range and seeks to the moved handle. drawTrimHandle paints one handle, with its shadow and grip
 * lines, on top of the clipped spectrogram.
 */
package edu.nornedor.birds.ebird.activities.audioshare.trim

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareColors
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareDimensions
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme
import kotlin.math.abs

/**
 * Spectrogram trim bar with grippable handles for start/end positions.
 *
 * Renders a rounded rectangle containing the spectrogram [bitmap], with:
 * - Handle shadows (drop shadow via layered rects)
 * - Vertically-centered rounded handles with grip lines, extending above/below the bar
 * - Active region gets a subtle semi-transparent tint
 * - Regions outside the active range are dimmed
 * - A playhead line shows the current playback position within the active region
 * - Tap to set playhead position
 *
 * Uses [Canvas] for drawing.
 */
@Composable
fun TrimSpectrogramBar(
    bitmap: Bitmap?,
    progressFraction: Float,
    trimStartFraction: Float,
    trimEndFraction: Float,
    onTrimChanged: (start: Float, end: Float) -> Unit,
    onSeek: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no bitmap nothing is composed, so there is neither a bar nor any gesture handling.
    if (bitmap == null) return

    // The wrapper is remembered per bitmap instance, so redraws and recompositions reuse it until
    // a different bitmap arrives.
    val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }

    // Local drag state, reset when the parent's fractions change. The gesture handlers below are
    // set up once, so they read these same state objects and the current parameters through
    // rememberUpdatedState.
    var localStart by remember { mutableFloatStateOf(trimStartFraction) }
    // Each drag step reports through onTrimChanged, and when the parent passes the new fraction
    // back, the effect below resets the local value to it.
    var localEnd by remember { mutableFloatStateOf(trimEndFraction) }
    // The effect is keyed on both fractions, so a change to either one relaunches it and
    // overwrites any local value with what the caller holds.
    LaunchedEffect(trimStartFraction, trimEndFraction) {
        localStart = trimStartFraction
        localEnd = trimEndFraction
    }
    // The pointerInput blocks are keyed on Unit and never restart, so they must read the caller's
    // latest fractions and callbacks through these holders instead of the values captured at first
    // composition.
    val currentStartFraction by rememberUpdatedState(trimStartFraction)
    val currentEndFraction by rememberUpdatedState(trimEndFraction)
    val currentOnTrimChanged by rememberUpdatedState(onTrimChanged)
    val currentOnSeek by rememberUpdatedState(onSeek)

    // Track which handle is being dragged.
    val activeHandle = remember { mutableStateOf<Handle?>(null) }

    // The pointer modifiers come after the padding, so their size and offsets cover the same
    // padded area that the Canvas fills, and touch coordinates line up with drawn coordinates.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(AudioShareDimensions.trimBarHeight)
            .padding(
                horizontal = EBirdTheme.spacing.space_lg_32,
            )
            // Tap to seek within the spectrogram.
            .pointerInput(Unit) {
                // Example: with a width of 300 px and handleHalf 10, the spectrogram is 280 px
                // wide; with start 0.25 (x 80) and end 1.0 (x 290), a tap at x 150 is more than 20
                // px from both handles and seeks to (150 - 10) / 280 = 0.5.
                detectTapGestures { offset ->
                    val barWidth = size.width.toFloat()
                    val handleHalf = AudioShareDimensions.trimHandleWidth.toPx() / 2f
                    val spectrogramWidth = barWidth - handleHalf * 2f

                    val startPx = handleHalf + localStart * spectrogramWidth
                    val endPx = handleHalf + localEnd * spectrogramWidth
                    val distToStart = abs(offset.x - startPx)
                    val distToEnd = abs(offset.x - endPx)
                    // A tap this close to either handle is dropped, so touching a handle never
                    // moves the playhead; dragging uses the separate handleTouchTarget distance
                    // instead.
                    val touchThreshold = handleHalf * 2f // One handle width.

                    if (distToStart > touchThreshold && distToEnd > touchThreshold) {
                        // Taps in the half-handle margins would map below 0 or above 1, hence the
                        // clamp.
                        val fraction = ((offset.x - handleHalf) / spectrogramWidth).coerceIn(0f, 1f)
                        currentOnSeek(fraction)
                    }
                }
            }
            // Drag trim handles (horizontal only).
            .pointerInput(Unit) {
                // The handle is picked once when the drag starts and stays fixed until the drag
                // ends or is cancelled.
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        val barWidth = size.width.toFloat()
                        val handleHalf = AudioShareDimensions.trimHandleWidth.toPx() / 2f
                        val spectrogramWidth = barWidth - handleHalf * 2f

                        val startPx = handleHalf + localStart * spectrogramWidth
                        val endPx = handleHalf + localEnd * spectrogramWidth
                        val touchThreshold =
                            AudioShareDimensions.handleTouchTarget.toPx()

                        val distToStart = abs(offset.x - startPx)
                        val distToEnd = abs(offset.x - endPx)

                        activeHandle.value = when {
                            // A handle within the touch target wins, with the start handle taking
                            // ties when both are equally close.
                            distToStart <= touchThreshold && distToStart <= distToEnd ->
                                Handle.LEFT
                            distToEnd <= touchThreshold ->
                                Handle.RIGHT
                            // When neither handle is in reach, a drag starting left of the range
                            // moves the start handle and one starting right of it moves the end
                            // handle.
                            offset.x < startPx -> Handle.LEFT
                            offset.x > endPx -> Handle.RIGHT
                            // A drag that starts between the handles moves the nearer one; an
                            // exact midpoint goes to the start handle.
                            distToStart <= distToEnd -> Handle.LEFT
                            else -> Handle.RIGHT
                        }
                    },
                    onDragEnd = {
                        activeHandle.value = null
                        currentOnTrimChanged(localStart, localEnd)
                    },
                    onDragCancel = {
                        activeHandle.value = null
                        localStart = currentStartFraction
                        localEnd = currentEndFraction
                    },
                    onHorizontalDrag = { change, _ ->
                        change.consume()
                        val barWidth = size.width.toFloat()
                        val handleHalf = AudioShareDimensions.trimHandleWidth.toPx() / 2f
                        val spectrogramWidth = barWidth - handleHalf * 2f
                        val fraction = ((change.position.x - handleHalf) / spectrogramWidth)
                            .coerceIn(0f, 1f)

                        when (activeHandle.value) {
                            // The start is held at least 0.02 below the end; for example, with the
                            // end at 0.5, dragging the start to 0.6 leaves it at 0.48.
                            Handle.LEFT -> {
                                localStart = fraction
                                    .coerceAtMost(localEnd - 0.02f)
                                currentOnTrimChanged(localStart, localEnd)
                                // Seeking to the handle being moved keeps the playback position at
                                // the edge being adjusted.
                                currentOnSeek(localStart)
                            }

                            Handle.RIGHT -> {
                                // The end is held at least 0.02 above the start, which mirrors the
                                // start rule so the range never collapses.
                                localEnd = fraction
                                    .coerceAtLeast(localStart + 0.02f)
                                currentOnTrimChanged(localStart, localEnd)
                                currentOnSeek(localEnd)
                            }

                            // The handle stays null only when no drag start has set one, and
                            // movement is then ignored.
                            null -> { /* no-op */ }
                        }
                    },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The drawing reads localStart and localEnd, so each drag step redraws the handles at the
        // finger's position before the caller answers.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val barWidth = size.width
            val barHeight = size.height
            val handleWidth = AudioShareDimensions.trimHandleWidth.toPx()
            val handleHalf = handleWidth / 2f

            // The spectrogram occupies the space between the handle half-widths.
            val spectrogramLeft = handleHalf
            // Example: a 300 px bar with a 20 px handle places the spectrogram from 10 to 290, so
            // a handle centred at fraction 0 or 1 still lies fully inside the bar.
            val spectrogramWidth = barWidth - handleWidth
            val spectrogramRight = spectrogramLeft + spectrogramWidth
            val cornerRadius = AudioShareDimensions.trimBarCornerRadius.toPx()

            // Clip to rounded rect so spectrogram + overlays are corner-radiused.
            val clipPath = Path().apply {
                // The clip covers only the spectrogram area, so the image, tint and dimming all
                // get rounded corners while the handles drawn later are not cut.
                addRoundRect(
                    RoundRect(
                        left = spectrogramLeft,
                        top = 0f,
                        right = spectrogramRight,
                        bottom = barHeight,
                        cornerRadius = CornerRadius(cornerRadius),
                    )
                )
            }

            // These positions use the same mapping as the gesture code, so a handle is drawn
            // exactly where a touch would grab it.
            val startX = spectrogramLeft + localStart * spectrogramWidth
            val endX = spectrogramLeft + localEnd * spectrogramWidth

            // Intersect keeps only what falls inside the rounded rectangle.
            clipPath(clipPath, ClipOp.Intersect) {
                // Spectrogram bitmap.
                drawImage(
                    image = imageBitmap,
                    srcOffset = IntOffset.Zero,
                    srcSize = IntSize(bitmap.width, bitmap.height),
                    dstOffset = IntOffset(spectrogramLeft.toInt(), 0),
                    dstSize = IntSize(spectrogramWidth.toInt(), barHeight.toInt()),
                )

                // Active region subtle tint.
                drawRect(
                    color = AudioShareColors.selectionTint,
                    topLeft = Offset(startX, 0f),
                    size = Size(endX - startX, barHeight),
                )

                // Dim regions outside [trimStart, trimEnd].
                if (startX > spectrogramLeft) {
                    // The left dim rectangle is drawn only when the start has moved off the left
                    // edge, since there is nothing outside the range to dim at fraction 0.
                    drawRect(
                        color = AudioShareColors.trimDimOverlay,
                        topLeft = Offset(spectrogramLeft, 0f),
                        size = Size(startX - spectrogramLeft, barHeight),
                    )
                }
                // The right dim rectangle is likewise skipped when the end sits on the right edge.
                if (endX < spectrogramRight) {
                    drawRect(
                        color = AudioShareColors.trimDimOverlay,
                        topLeft = Offset(endX, 0f),
                        size = Size(spectrogramRight - endX, barHeight),
                    )
                }
            }

            // Playhead line.
            val playheadX = spectrogramLeft +
                progressFraction * spectrogramWidth
            // The playhead maps progressFraction over the full spectrogram width with the same
            // formula as the handles, and is drawn outside the clip.
            drawLine(
                color = AudioShareColors.handleGripColor,
                start = Offset(playheadX, 0f),
                end = Offset(playheadX, barHeight),
                strokeWidth = AudioShareDimensions
                    .toolbarPlayheadStrokeWidth.toPx(),
            )

            // Trim handles (drawn outside the clip so they aren't cut off).
            drawTrimHandle(
                centerX = startX,
                barHeight = barHeight,
                handleWidth = handleWidth,
                isLeft = true,
            )
            // The end handle is drawn after the start handle, so it lies on top wherever the two
            // overlap.
            drawTrimHandle(
                centerX = endX,
                barHeight = barHeight,
                handleWidth = handleWidth,
                isLeft = false,
            )
        }
    }
}

/**
 * Draws a rounded trim handle with shadow and grip lines.
 * Handle is vertically centered on the bar and extends slightly beyond
 * the top and bottom.
 */
private fun DrawScope.drawTrimHandle(
    centerX: Float,
    barHeight: Float,
    handleWidth: Float,
    isLeft: Boolean,
) {
    // The handle is centred on centerX, so half of it sits on each side of the trim position.
    val handleHalf = handleWidth / 2f
    val handleLeft = centerX - handleHalf
    // A corner radius of half the width gives the handle fully rounded ends.
    val bgCornerRadius = handleHalf

    // Handle extends beyond the top and bottom of the bar.
    val overflow = AudioShareDimensions.handleOverflow.toPx()
    // The top is negative, so the handle starts above the canvas and ends the same distance below
    // it; for a 48 px bar with a 4 px overflow it runs from -4 with a height of 56.
    val handleTop = -overflow
    val handleHeight = barHeight + overflow * 2f

    // Drop shadow — offset below, slightly wider.
    val shadowOffsetY = AudioShareDimensions.handleShadowOffsetY.toPx()
    // The shadow has the same height as the handle but is shifted down and widened by the spread
    // on both sides, and its radius is half its own width so its ends stay round.
    val shadowSpreadX = AudioShareDimensions.handleShadowSpreadX.toPx()
    drawRoundRect(
        color = AudioShareColors.handleShadow,
        topLeft = Offset(
            handleLeft - shadowSpreadX,
            handleTop + shadowOffsetY,
        ),
        size = Size(
            handleWidth + shadowSpreadX * 2f,
            handleHeight,
        ),
        cornerRadius = CornerRadius(
            (handleWidth + shadowSpreadX * 2f) / 2f,
        ),
    )

    // Handle body — vertically-centered rounded rect.
    drawRoundRect(
        color = AudioShareColors.handleColor,
        topLeft = Offset(handleLeft, handleTop),
        size = Size(handleWidth, handleHeight),
        cornerRadius = CornerRadius(bgCornerRadius),
    )

    // Grip lines.
    val gripLineWidth =
        AudioShareDimensions.handleGripLineWidth.toPx()
    // This spacing is the distance between the centres of neighbouring grip lines.
    val gripLineSpacing =
        AudioShareDimensions.handleGripLineSpacing.toPx()
    // The grips take a fifth of the handle height and are centred vertically; for a 56 px handle
    // starting at -4 they are 11.2 px long and begin at 18.4.
    val gripLength = handleHeight * 0.2f
    val gripTop = handleTop + (handleHeight - gripLength) / 2f

    // Three lines are drawn: one at the handle's centre and one a spacing to each side of it.
    for (offset in -1..1) {
        val lineX = handleLeft + handleHalf + offset * gripLineSpacing
        drawLine(
            color = AudioShareColors.handleGripColor,
            start = Offset(lineX, gripTop),
            end = Offset(lineX, gripTop + gripLength),
            strokeWidth = gripLineWidth,
            cap = StrokeCap.Round,
        )
    }
}
