/*
 * Renders one hand-added package string from a lazy list as an AppRoutingRow. The row is labelled
 * through displayAppLabel and flagged VPN-aware when the exact string is in vpnAwareSet.
 */
package world.invibe.ximera

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Plain package strings carry no icon bytes and always pass true where installed apps pass
 * excludedSet membership.
 */
@Composable
internal fun LazyItemScope.ManualAppItem(
    items: List<String>,
    index: Int,
    isRu: Boolean,
    vpnAwareSet: Set<String>,
    onSetDirect: (String, Boolean) -> Unit,
) {
    val item = items[index]
    AppRoutingRow(
        displayAppLabel(item),
        item,
        null,
        true,
        isRu,
        item in vpnAwareSet,
        onSetDirect,
    )
}
