/*
 * Renders one installed app of a lazy list as an AppRoutingRow. It looks the app up by index and
 * derives the row's direct-routing and VPN-aware flags from set membership.
 */
package world.invibe.ximera

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Both set lookups use packageName, not label, so matching depends on the exact package string.
 */
@Composable
internal fun LazyItemScope.InstalledAppItem(
    items: List<InstalledApp>,
    index: Int,
    excludedSet: Set<String>,
    isRu: Boolean,
    vpnAwareSet: Set<String>,
    onSetDirect: (String, Boolean) -> Unit,
) {
    val app = items[index]
    AppRoutingRow(
        app.label,
        app.packageName,
        app.iconBytes,
        app.packageName in excludedSet,
        isRu,
        app.packageName in vpnAwareSet,
        onSetDirect,
    )
}
