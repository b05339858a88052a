package world.invibe.ximera

/**
 * Per-platform device facts; currentDeviceInfo normalizes hwid before sending it.
 */
interface Platform {
    val name: String
    val kind: String
    val hwid: String
    val deviceModel: String
    val language: String
}
