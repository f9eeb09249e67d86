/*
 * Line icons of the audio review screen in the Feather style (24-unit grid, 2-unit round strokes):
 * FeatherGlyph names the glyph, FeatherIcon draws it in the given tint like a material Icon.
 */
package edu.nornedor.birds.ebird.activities.audioshare.review

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

enum class FeatherGlyph(private vararg val paths: String) {
    ArrowLeft("M19 12H5", "M12 19L5 12L12 5"),
    Pencil("M17 3a2.828 2.828 0 1 1 4 4L7.5 20.5L2 22l1.5-5.5L17 3z"),
    Scissor(
        "M9 6a3 3 0 1 1-6 0a3 3 0 1 1 6 0z",
        "M9 18a3 3 0 1 1-6 0a3 3 0 1 1 6 0z",
        "M20 4L8.12 15.88",
        "M14.47 14.48L20 20",
        "M8.12 8.12L12 12",
    ),
    X("M18 6L6 18", "M6 6L18 18");

    /** Built on first use and kept, as material icons are. */
    val imageVector: ImageVector by lazy {
        val builder = ImageVector.Builder(
            name = "Feather.$name",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        )
        for (d in paths) {
            builder.addPath(
                pathData = addPathNodes(d),
                fill = null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        builder.build()
    }
}

@Composable
fun FeatherIcon(
    glyph: FeatherGlyph,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    Icon(
        imageVector = glyph.imageVector,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}
