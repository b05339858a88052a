package world.invibe.ximera

// Default per-item lambda of the lazy list: always yields null.
private val NullItemKeyB: (Any?) -> Any? = { null }
