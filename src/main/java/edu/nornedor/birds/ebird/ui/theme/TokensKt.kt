@file:JvmName("TokensKt")

package edu.nornedor.birds.ebird.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp

import edu.nornedor.birds.ebird.R

/**
 * Static local: changing the provided value recomposes the whole subtree, which suits values set
 * once per theme.
 */
val LocalAppSpacing = staticCompositionLocalOf {
    // Fallback used when no EBirdTheme is above the caller; keep it in step with the dimension
    // resources.
    AppSpacing(
        xxs = 2.dp,
        xs = 4.dp,
        sm = 8.dp,
        md75 = 12.dp,
        md = 16.dp,
        lg75 = 24.dp,
        lg = 32.dp,
        xl = 64.dp,
        xxl = 72.dp,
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

    // Keyed on all nine dimensions so a resource change, such as a new configuration, yields a new
    // AppSpacing.
    return remember(xxs, xs, sm, md75, md, lg75, lg, xl, xxl) {
        AppSpacing(
            xxs = xxs,
            xs = xs,
            sm = sm,
            md75 = md75,
            md = md,
            lg75 = lg75,
            lg = lg,
            xl = xl,
            xxl = xxl,
        )
    }
}
