package edu.nornedor.birds.ebird.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * One immutable palette of base color tokens. No parameter has a default, so every palette must
 * set every token, and adding a field breaks each constructor call until a value is given. Being a
 * data class, two palettes with the same colors compare equal, and copy() can derive a variant
 * that overrides a few tokens and keeps the rest. Fields are grouped by role in the comments
 * below.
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
