package world.invibe.ximera

// Default per-item lambda of the lazy list: always yields null.
internal val NullInstalledAppContentType: (Any?) -> Any? = { null }
