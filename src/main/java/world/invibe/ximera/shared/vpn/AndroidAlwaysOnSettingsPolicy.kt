package world.invibe.ximera.shared.vpn

import world.invibe.ximera.shared.viewmodel.VpnStatus

/**
 * Решает, когда можно перейти в системные настройки Always-on VPN
 * в зависимости от состояния тоннеля.
 */
object AndroidAlwaysOnSettingsPolicy {
    /** Пауза перед открытием настроек после подключения. */
    const val SETTINGS_AFTER_CONNECT_DELAY_MS = 500L
    /** Максимальное ожидание подключения. */
    const val CONNECT_TIMEOUT_MS = 90_000L

    /**
     * Only CONNECTED allows opening settings right away. Other statuses go through
     * shouldStartConnect and then wait until isTerminalForSettingsWait, which ends on ERROR only
     * after CONNECTING or CONNECTED was seen.
     */
    fun canOpenSettingsImmediately(status: VpnStatus): Boolean =
        status == VpnStatus.CONNECTED

    /** Запускать подключение, если тоннель отключён или в ошибке. */
    fun shouldStartConnect(status: VpnStatus): Boolean =
        status == VpnStatus.DISCONNECTED || status == VpnStatus.ERROR

    /** Говорит ли статус о том, что подключение идёт или уже установлено. */
    fun marksConnectProgress(status: VpnStatus): Boolean =
        status == VpnStatus.CONNECTING || status == VpnStatus.CONNECTED

    /**
     * Завершает ли статус ожидание перехода в настройки: тоннель подключён,
     * либо ошибка после замеченной попытки подключения.
     */
    fun isTerminalForSettingsWait(
        status: VpnStatus,
        sawConnecting: Boolean,
    ): Boolean = status == VpnStatus.CONNECTED ||
        (status == VpnStatus.ERROR && sawConnecting)
}
