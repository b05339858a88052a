/*
 * Holds one app's package name, display label and optional icon bytes. Equality and hashing are
 * overridden so that icon arrays are compared by their content rather than by reference.
 */
package world.invibe.ximera

data class InstalledApp(
    val packageName: String,
    val label: String,
    val iconBytes: ByteArray? = null,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false
        other as InstalledApp
        if (packageName != other.packageName) return false
        if (label != other.label) return false
        if (!iconBytes.contentEquals(other.iconBytes)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = packageName.hashCode()
        result = 31 * result + label.hashCode()
        // A null icon adds 0 to the hash. This matches equals, where contentEquals treats two null
        // icons as equal.
        result = 31 * result + (iconBytes?.contentHashCode() ?: 0)
        return result
    }
}
