/*
 * Adapts a per-string key lambda to LazyColumn's index-based key callback, reading from the
 * captured list.
 */
package world.invibe.ximera

/**
 * Turns a list index into its item's key; the index must be within items.
 */
internal class ManualAppItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key.invoke(item)
    }
}
