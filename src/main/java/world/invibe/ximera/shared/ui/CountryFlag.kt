/*
 * Shows a country flag for a flag string. The string is turned into a country code through
 * ServerGeoResolver, and nothing is drawn if that fails. Where the platform renders flag emoji,
 * the emoji is rebuilt from the code. Otherwise a rounded, bordered box holds either a
 * FlagGeometry drawing or the code as text.
 */
package world.invibe.ximera.shared.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import world.invibe.ximera.platformRendersFlagEmoji
import world.invibe.ximera.shared.net.ServerGeoResolver

/**
 * Both clip and border use this shape, so the outline follows the rounded corners.
 */
private val flagShape = RoundedCornerShape(2.dp)
private val flagBorder = Color.Black.copy(alpha = 0.18f)

@Composable
fun CountryFlag(
    flag: String,
    modifier: Modifier = Modifier,
    width: Dp = 24.dp,
    height: Dp = 16.dp,
    emojiFontSize: TextUnit = 16.sp,
) {
    // An unparsable string returns early and leaves nothing in the composition, not even a
    // placeholder.
    val cc = ServerGeoResolver.flagToCountryCode(flag) ?: return
    // width and height only size the drawn fallback; the emoji branch is sized by emojiFontSize
    // alone.
    if (platformRendersFlagEmoji()) {
        // The text shown is rebuilt from the parsed code, not passed through from the raw flag
        // argument.
        Text(text = ServerGeoResolver.countryCodeToFlag(cc), fontSize = emojiFontSize, modifier = modifier)
        return
    }
    // Platform can't show emoji flags: draw known flags, otherwise show the country code.
    Box(
        modifier
            .size(width, height)
            .clip(flagShape)
            .border(0.5.dp, flagBorder, flagShape),
        contentAlignment = Alignment.Center,
    ) {
        if (FlagGeometry.known(cc)) {
            Canvas(Modifier.fillMaxSize()) { FlagGeometry.draw(this, cc) }
        } else {
            // Codes that FlagGeometry cannot draw get a dark fill with the code in white bold 8sp
            // text.
            Box(Modifier.fillMaxSize().background(Color(0xFF2D2D2D)), contentAlignment = Alignment.Center) {
                Text(cc, fontSize = 8.sp, fontWeight = FontWeight.Bold, color = Color.White)
            }
        }
    }
}
