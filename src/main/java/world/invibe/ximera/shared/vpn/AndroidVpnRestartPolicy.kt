package world.invibe.ximera.shared.vpn

/**
 * Правила перезапуска Android VPN-сервиса: разбор intent-action и решения
 * о восстановлении, sticky-режиме и автозапуске.
 */
object AndroidVpnRestartPolicy {
    /**
     * classify matches these exact strings; any other action string yields Restore rather than
     * Connect or Disconnect.
     */
    const val ACTION_CONNECT = "world.invibe.ximera.START"
    const val ACTION_DISCONNECT = "world.invibe.ximera.STOP"

    enum class Kind {
        Connect,
        Disconnect,
        /** Null or unknown intent action. */
        Restore,
    }

    /**
     * Null and unrecognised actions both become Restore, so returnSticky stays true and
     * shouldRestore alone decides whether to reconnect.
     */
    fun classify(action: String?): Kind = when (action) {
        ACTION_CONNECT -> Kind.Connect
        ACTION_DISCONNECT -> Kind.Disconnect
        else -> Kind.Restore
    }

    /**
     * Восстановление только для Restore, при наличии токена и выданного
     * разрешения на VPN.
     */
    fun shouldRestore(kind: Kind, hasToken: Boolean, vpnConsentGranted: Boolean): Boolean =
        kind == Kind.Restore && hasToken && vpnConsentGranted

    /** Sticky-режим для всех случаев, кроме Disconnect. */
    fun returnSticky(kind: Kind): Boolean = kind != Kind.Disconnect

    /**
     * Автозапуск после загрузки или обновления: нужен токен и включённый
     * автоконнект при загрузке либо keep-alive.
     */
    fun shouldAutostartAfterBootOrUpdate(
        hasToken: Boolean,
        autoConnectOnBoot: Boolean,
        keepAlive: Boolean,
    ): Boolean = hasToken && (autoConnectOnBoot || keepAlive)
}
