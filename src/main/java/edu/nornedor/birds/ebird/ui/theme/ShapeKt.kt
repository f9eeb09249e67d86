/*
 * Builds the Material shape scale from dimension resources, giving each size tier its own rounded
 * corner radius.
 */
@file:JvmName("ShapeKt")

package edu.nornedor.birds.ebird.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.dimensionResource

import edu.nornedor.birds.ebird.R

val EBirdShapes: Shapes
    @Composable get() {
        val xs = dimensionResource(R.dimen.space_xs)
        val sm = dimensionResource(R.dimen.space_sm)
        val md = dimensionResource(R.dimen.space_md)
        val lg75 = dimensionResource(R.dimen.space_lg_75)
        val lg = dimensionResource(R.dimen.space_lg)

        // Keyed on all five radii, so the Shapes object is rebuilt only when a resolved radius
        // differs from the previous composition. Note that large takes the lg_75 step while
        // extraLarge takes the full lg step.
        return remember(xs, sm, md, lg75, lg) {
            Shapes(
                extraSmall = RoundedCornerShape(xs),
                small = RoundedCornerShape(sm),
                medium = RoundedCornerShape(md),
                large = RoundedCornerShape(lg75),
                extraLarge = RoundedCornerShape(lg),
            )
        }
    }
