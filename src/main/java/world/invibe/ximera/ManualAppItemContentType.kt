/*
 * Adapts a per-string content-type lambda to the index-based callback of LazyColumn's
 * items(count), reading from the captured list.
 */
package world.invibe.ximera

/**
 * Turns a list index into its item's content type; the index must be within items.
 */
internal class ManualAppItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType.invoke(item)
    }
}
