package world.invibe.ximera

// Default per-item lambda of the lazy list: always yields null.
internal val NullItemKeyA: (Any?) -> Any? = { null }
