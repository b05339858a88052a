/*
 * Adapts a per-app content-type lambda to the index-based callback of LazyColumn's items(count),
 * reading the app from the captured list.
 */
package world.invibe.ximera

/**
 * Turns a list index into its app's content type; the index must be within items.
 */
internal class InstalledAppItemContentType(
    private val contentType: (InstalledApp) -> Any?,
    private val items: List<InstalledApp>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType.invoke(item)
    }
}
