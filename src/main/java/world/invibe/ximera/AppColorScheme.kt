/*
 * Holds the named colors of one app theme: backgrounds, text labels, separators, fills, an accent
 * and status hues.
 */
package world.invibe.ximera

import androidx.compose.ui.graphics.Color

data class AppColorScheme(
    val background: Color,
    val surface: Color,
    val grouped: Color,
    val label: Color,
    val secondaryLabel: Color,
    val tertiaryLabel: Color,
    val separator: Color,
    val fill: Color,
    val accent: Color,
    val green: Color,
    val red: Color,
    val orange: Color,
    val yellow: Color,
)
