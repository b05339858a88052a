/*
 * Builds the DeviceInfo that describes this device, from the platform's hardware ID, kind, name
 * and model plus any push token held in PushTokenStore.
 */
package world.invibe.ximera

import world.invibe.ximera.shared.inbox.PushTokenStore
import world.invibe.ximera.shared.protocol.DeviceInfo

interface Platform {
    val name: String
    val kind: String
    val hwid: String
    val deviceModel: String
    val language: String
}

fun currentDeviceInfo(): DeviceInfo {
    val p = getPlatform()
    // Blank IDs get a placeholder, short ones are padded with zeros to 4 characters ("ab" becomes
    // "ab00"), and long ones are cut to 128.
    val hwid = p.hwid.trim().ifBlank { "unknown-device" }
        .let { if (it.length < 4) it.padEnd(4, '0') else it }
        .take(128)
    val token = PushTokenStore.current().trim()
    // A stored push platform wins; otherwise it is inferred from kind, and it is sent only with a
    // non-blank token.
    val provider = PushTokenStore.platform().ifBlank {
        when (p.kind) {
            "android" -> "fcm"
            "ios" -> "apns"
            "desktop" -> "desktop"
            else -> ""
        }
    }
    return DeviceInfo(
        deviceId = hwid,
        platform = p.kind,
        osName = p.name,
        appVersion = appVersionLabel,
        deviceModel = p.deviceModel,
        pushToken = token.ifBlank { null },
        pushPlatform = provider.takeIf { token.isNotBlank() },
    )
}
