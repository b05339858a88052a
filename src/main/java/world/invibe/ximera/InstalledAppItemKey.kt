/*
 * Adapts a per-app key lambda to LazyColumn's index-based key callback, reading the app from the
 * captured list.
 */
package world.invibe.ximera

/**
 * Turns a list index into its app's key; the index must be within items.
 */
internal class InstalledAppItemKey(
    private val key: (InstalledApp) -> Any,
    private val items: List<InstalledApp>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key.invoke(item)
    }
}
