/*
 * Holds the theme's spacing steps as Dp values. The camelCase getters return the same values as
 * their snake_case fields and take no part in equals or copy.
 */
package edu.nornedor.birds.ebird.ui.theme

import androidx.compose.ui.unit.Dp

data class AppSpacing(
    val space_xxs_2: Dp,
    val space_xs_4: Dp,
    val space_sm_8: Dp,
    val space_md_12: Dp,
    val space_md_16: Dp,
    val space_lg_24: Dp,
    val space_lg_32: Dp,
    val space_xl_64: Dp,
    val space_xxl_72: Dp,
) {
    // camelCase names some screens use for the same steps
    val spaceSm8: Dp get() = space_sm_8
    val spaceMd12: Dp get() = space_md_12
    val spaceMd16: Dp get() = space_md_16
    val spaceLg24: Dp get() = space_lg_24
    val spaceLg32: Dp get() = space_lg_32
}
