/*
 * Builds the app's base color palette from Android color resources and hands it to composables
 * through a composition local. rememberEBirdBaseColors reads every color with colorResource, then
 * keeps one EBirdBaseColors instance and rebuilds it only when some read value changes.
 * LocalEBirdBaseColors has no usable default, so a provider must supply the palette before any
 * composable reads it. Each color passes through three places in order: its resource read, its
 * remember key and its constructor argument, and each of these matches one field of
 * EBirdBaseColors.
 */
package edu.nornedor.birds.ebird.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.res.colorResource
import edu.nornedor.birds.ebird.R
import androidx.compose.ui.graphics.Color

/**
 * Reading this local with no provider above it throws this error. Because it is static, providing
 * a new palette recomposes the whole subtree under the provider instead of tracking individual
 * readers.
 */
val LocalEBirdBaseColors = staticCompositionLocalOf<EBirdBaseColors> {
    error("EBirdBaseColors not provided")
}

/**
 * colorResource resolves each id against the current configuration, so a change such as night mode
 * can yield new Color values on the next composition. colorResource can only be called from a
 * composable, which is why all reads happen here, before remember.
 */
@Composable
fun rememberEBirdBaseColors(): EBirdBaseColors {

    // Each local holds one resolved color, and its name matches both the resource and the
    // EBirdBaseColors field it fills.
    val baseColorPrimaryDefault = colorResource(id = R.color.base_color_primary_default)
    val baseColorPrimaryWeak = colorResource(id = R.color.base_color_primary_weak)

    val baseColorOnPrimaryDefault = colorResource(id = R.color.base_color_on_primary_default)
    val baseColorOnCriticalDefault = colorResource(id = R.color.base_color_on_critical_default)
    val baseColorOnNeutralDefault = colorResource(id = R.color.base_color_on_neutral_default)
    val baseColorOnInfoDefault = colorResource(id = R.color.base_color_on_info_default)

    // The battery saver help screen uses this for both its top bar and its page background.
    val baseColorSurfaceDefault = colorResource(id = R.color.base_color_surface_default)
    val baseColorSurfaceContainerDefault =
        colorResource(id = R.color.base_color_surface_container_default)
    val baseColorSurfaceContainerWeak =
        colorResource(id = R.color.base_color_surface_container_weak)
    val baseColorSurfaceContainerInfo =
        colorResource(id = R.color.base_color_surface_container_info)
    val baseColorSurfaceContainerHint =
        colorResource(id = R.color.base_color_surface_container_hint)
    val baseColorSurfaceContainerCritical =
        colorResource(id = R.color.base_color_surface_container_critical)
    val baseColorSurfaceContainerWarning =
        colorResource(id = R.color.base_color_surface_container_warning)

    // The help screen's top bar uses this as its title content color.
    val baseColorTextDefault = colorResource(id = R.color.base_color_text_default)
    val baseColorTextWeak = colorResource(id = R.color.base_color_text_weak)
    val baseColorTextHint = colorResource(id = R.color.base_color_text_hint)
    val baseColorTextWarning = colorResource(id = R.color.base_color_text_warning)
    val baseColorTextCritical = colorResource(id = R.color.base_color_text_critical)
    val baseColorTextInfo = colorResource(id = R.color.base_color_text_info)

    // The help screen tints its back arrow with this color.
    val baseColorIconDefault = colorResource(id = R.color.base_color_icon_default)
    val baseColorIconWeak = colorResource(id = R.color.base_color_icon_weak)
    val baseColorIconHint = colorResource(id = R.color.base_color_icon_hint)
    val baseColorIconInfo = colorResource(id = R.color.base_color_icon_info)
    val baseColorIconWarning = colorResource(id = R.color.base_color_icon_warning)
    val baseColorIconCritical = colorResource(id = R.color.base_color_icon_critical)

    val baseColorOutlineDefault = colorResource(id = R.color.base_color_outline_default)
    val baseColorOutlineWeak = colorResource(id = R.color.base_color_outline_weak)
    val baseColorOutlineHint = colorResource(id = R.color.base_color_outline_hint)
    val baseColorOutlineDark = colorResource(id = R.color.base_color_outline_dark)
    val baseColorOutlineDarkest = colorResource(id = R.color.base_color_outline_darkest)

    val baseColorCriticalDefault = colorResource(id = R.color.base_color_critical_default)
    val baseColorCriticalWeak = colorResource(id = R.color.base_color_critical_weak)
    val baseColorWarningDefault = colorResource(id = R.color.base_color_warning_default)
    val baseColorWarningWeak = colorResource(id = R.color.base_color_warning_weak)
    val baseColorInfoDefault = colorResource(id = R.color.base_color_info_default)
    val baseColorInfoWeak = colorResource(id = R.color.base_color_info_weak)
    val baseColorInteractiveSecondaryDefault =
        colorResource(id = R.color.base_color_interactive_secondary_default)
    val baseColorInteractiveOnSecondaryDefault =
        colorResource(id = R.color.base_color_interactive_on_secondary_default)
    // The help screen's More Help Articles button draws its 1dp border in this color.
    val baseColorInteractiveSecondaryOutlineDefault =
        colorResource(id = R.color.base_color_interactive_secondary_outline_default)

    val baseColorNeutralDefault = colorResource(id = R.color.base_color_neutral_default)
    val baseColorNeutralWeak = colorResource(id = R.color.base_color_neutral_weak)

    // All 41 colors are remember keys. One instance survives recompositions, and a new one is
    // built only when some color differs from its previous value. A color left out of these keys
    // would keep its old value after a configuration change until some other key changed. For
    // example, if night mode alters baseColorSurfaceDefault, that key differs and the lambda runs
    // again.
    return remember(
        baseColorPrimaryDefault,
        baseColorPrimaryWeak,
        baseColorOnPrimaryDefault,
        baseColorOnCriticalDefault,
        baseColorOnNeutralDefault,
        baseColorOnInfoDefault,
        baseColorSurfaceDefault,
        baseColorSurfaceContainerDefault,
        baseColorSurfaceContainerWeak,
        baseColorSurfaceContainerInfo,
        baseColorSurfaceContainerHint,
        baseColorSurfaceContainerCritical,
        baseColorSurfaceContainerWarning,
        baseColorTextDefault,
        baseColorTextWeak,
        baseColorTextHint,
        baseColorTextWarning,
        baseColorTextCritical,
        baseColorTextInfo,
        baseColorIconDefault,
        baseColorIconWeak,
        baseColorIconHint,
        baseColorIconInfo,
        baseColorIconWarning,
        baseColorIconCritical,
        baseColorOutlineDefault,
        baseColorOutlineWeak,
        baseColorOutlineHint,
        baseColorOutlineDark,
        baseColorOutlineDarkest,
        baseColorCriticalDefault,
        baseColorCriticalWeak,
        baseColorWarningDefault,
        baseColorWarningWeak,
        baseColorInfoDefault,
        baseColorInfoWeak,
        baseColorInteractiveSecondaryDefault,
        baseColorInteractiveOnSecondaryDefault,
        baseColorInteractiveSecondaryOutlineDefault,
        baseColorNeutralDefault,
        baseColorNeutralWeak,
    ) {
        // Named arguments tie each local to its field, so reordering the parameters of
        // EBirdBaseColors cannot silently swap colors. Adding a color needs four matching edits:
        // the colorResource read, the remember key, this argument and the field.
        EBirdBaseColors(
            baseColorPrimaryDefault = baseColorPrimaryDefault,
            baseColorPrimaryWeak = baseColorPrimaryWeak,
            baseColorOnPrimaryDefault = baseColorOnPrimaryDefault,
            baseColorOnCriticalDefault = baseColorOnCriticalDefault,
            baseColorOnNeutralDefault = baseColorOnNeutralDefault,
            baseColorOnInfoDefault = baseColorOnInfoDefault,
            baseColorSurfaceDefault = baseColorSurfaceDefault,
            baseColorSurfaceContainerDefault = baseColorSurfaceContainerDefault,
            baseColorSurfaceContainerWeak = baseColorSurfaceContainerWeak,
            baseColorSurfaceContainerInfo = baseColorSurfaceContainerInfo,
            baseColorSurfaceContainerHint = baseColorSurfaceContainerHint,
            baseColorSurfaceContainerCritical = baseColorSurfaceContainerCritical,
            baseColorSurfaceContainerWarning = baseColorSurfaceContainerWarning,
            baseColorTextDefault = baseColorTextDefault,
            baseColorTextWeak = baseColorTextWeak,
            baseColorTextHint = baseColorTextHint,
            baseColorTextWarning = baseColorTextWarning,
            baseColorTextCritical = baseColorTextCritical,
            baseColorTextInfo = baseColorTextInfo,
            baseColorIconDefault = baseColorIconDefault,
            baseColorIconWeak = baseColorIconWeak,
            baseColorIconHint = baseColorIconHint,
            baseColorIconInfo = baseColorIconInfo,
            baseColorIconWarning = baseColorIconWarning,
            baseColorIconCritical = baseColorIconCritical,
            baseColorOutlineDefault = baseColorOutlineDefault,
            baseColorOutlineWeak = baseColorOutlineWeak,
            baseColorOutlineHint = baseColorOutlineHint,
            baseColorOutlineDark = baseColorOutlineDark,
            baseColorOutlineDarkest = baseColorOutlineDarkest,
            baseColorCriticalDefault = baseColorCriticalDefault,
            baseColorCriticalWeak = baseColorCriticalWeak,
            baseColorWarningDefault = baseColorWarningDefault,
            baseColorWarningWeak = baseColorWarningWeak,
            baseColorInfoDefault = baseColorInfoDefault,
            baseColorInfoWeak = baseColorInfoWeak,
            baseColorInteractiveSecondaryDefault = baseColorInteractiveSecondaryDefault,
            baseColorInteractiveOnSecondaryDefault = baseColorInteractiveOnSecondaryDefault,
            baseColorInteractiveSecondaryOutlineDefault = baseColorInteractiveSecondaryOutlineDefault,
            baseColorNeutralDefault = baseColorNeutralDefault,
            baseColorNeutralWeak = baseColorNeutralWeak,
        )
    }
}

/**
 * Immutable holder for the palette. The data-class equals compares all fields, and copy can derive
 * a variant with a few colors changed. No field has a default, so every constructor call must
 * supply all of them.
 */
data class EBirdBaseColors(
    // Primary Colors
    val baseColorPrimaryDefault: Color,
    val baseColorPrimaryWeak: Color,
    val baseColorOnPrimaryDefault: Color,
    val baseColorOnCriticalDefault: Color,
    val baseColorOnNeutralDefault: Color,
    val baseColorOnInfoDefault: Color,

    // Surface Colors
    val baseColorSurfaceDefault: Color,
    val baseColorSurfaceContainerDefault: Color,
    val baseColorSurfaceContainerWeak: Color,
    val baseColorSurfaceContainerInfo: Color,
    val baseColorSurfaceContainerHint: Color,
    val baseColorSurfaceContainerCritical: Color,
    val baseColorSurfaceContainerWarning: Color,

    // Text Colors
    val baseColorTextDefault: Color,
    val baseColorTextWeak: Color,
    val baseColorTextHint: Color,
    val baseColorTextWarning: Color,
    val baseColorTextCritical: Color,
    val baseColorTextInfo: Color,

    // Icon Colors
    val baseColorIconDefault: Color,
    val baseColorIconWeak: Color,
    val baseColorIconHint: Color,
    val baseColorIconInfo: Color,
    val baseColorIconWarning: Color,
    val baseColorIconCritical: Color,

    // Outline color
    val baseColorOutlineDefault: Color,
    val baseColorOutlineWeak: Color,
    val baseColorOutlineHint: Color,
    val baseColorOutlineDark: Color,
    val baseColorOutlineDarkest: Color,

    // Critical Colors
    val baseColorCriticalDefault: Color,
    val baseColorCriticalWeak: Color,

    // Warning Colors
    val baseColorWarningDefault: Color,
    val baseColorWarningWeak: Color,

    // Info Colors
    val baseColorInfoDefault: Color,
    val baseColorInfoWeak: Color,

    // Interactive Colors
    val baseColorInteractiveSecondaryDefault: Color,
    val baseColorInteractiveOnSecondaryDefault: Color,
    val baseColorInteractiveSecondaryOutlineDefault: Color,

    // Neutral Colors
    val baseColorNeutralDefault: Color,
    val baseColorNeutralWeak: Color
)
