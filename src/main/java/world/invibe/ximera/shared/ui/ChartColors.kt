/*
 * Named chart colors for Compose; Cyan equals Amber, and Violet equals Red.
 */
package world.invibe.ximera.shared.ui

import androidx.compose.ui.graphics.Color

object ChartColors {
    val Cyan = Color(0xFFE5E7EB)
    val Violet = Color(0xFFD11F36)
    val Emerald = Color(0xFFFFFFFF)
    val Amber = Color(0xFFE5E7EB)
    val Red = Color(0xFFD11F36)
}
