/*
 * Defines the spacing tokens in two places. A static composition local holds fixed dp defaults,
 * which a reader gets when no provider encloses it. A composable resolves the same nine slots from
 * dimension resources, and the theme provides that result.
 */
@file:JvmName("TokensKt")

package edu.nornedor.birds.ebird.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp

import edu.nornedor.birds.ebird.R

/**
 * Because this local is static, providing a new value recomposes the whole providing subtree
 * rather than only the readers, which suits spacing that rarely changes.
 */
val LocalAppSpacing = staticCompositionLocalOf {
    AppSpacing(
        space_xxs_2 = 2.dp,
        space_xs_4 = 4.dp,
        space_sm_8 = 8.dp,
        space_md_12 = 12.dp,
        space_md_16 = 16.dp,
        space_lg_24 = 24.dp,
        space_lg_32 = 32.dp,
        space_xl_64 = 64.dp,
        space_xxl_72 = 72.dp,
    )
}

@Composable
fun rememberAppSpacing(): AppSpacing {
    val xxs = dimensionResource(R.dimen.space_xxs)
    val xs = dimensionResource(R.dimen.space_xs)
    val sm = dimensionResource(R.dimen.space_sm)
    val md75 = dimensionResource(R.dimen.space_md_75)
    val md = dimensionResource(R.dimen.space_md)
    val lg75 = dimensionResource(R.dimen.space_lg_75)
    val lg = dimensionResource(R.dimen.space_lg)
    val xl = dimensionResource(R.dimen.space_xl)
    val xxl = dimensionResource(R.dimen.space_xxl)

    // Remembered on all nine values, so readers keep the same instance until a resource changes.
    // md75 fills the 12 slot and lg75 fills the 24 slot.
    return remember(xxs, xs, sm, md75, md, lg75, lg, xl, xxl) {
        AppSpacing(
            space_xxs_2 = xxs,
            space_xs_4 = xs,
            space_sm_8 = sm,
            space_md_12 = md75,
            space_md_16 = md,
            space_lg_24 = lg75,
            space_lg_32 = lg,
            space_xl_64 = xl,
            space_xxl_72 = xxl,
        )
    }
}
