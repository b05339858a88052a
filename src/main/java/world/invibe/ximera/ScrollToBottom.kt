/*
 * Suspends while animating the scroll down to maxValue, the furthest reachable offset.
 */
package world.invibe.ximera

import androidx.compose.foundation.ScrollState

internal suspend fun scrollToBottom(scrollState: ScrollState) {
    scrollState.animateScrollTo(scrollState.maxValue)
}
