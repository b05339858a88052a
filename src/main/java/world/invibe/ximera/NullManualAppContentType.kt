package world.invibe.ximera

// Default per-item lambda of the lazy list: always yields null.
internal val NullManualAppContentType: (Any?) -> Any? = { null }
