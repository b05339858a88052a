/*
 * Runs the data-plane receive loop, sending each connection id and payload to
 * inboundPacketHandler. When the loop ends, for any reason, pending session traffic is flushed. If
 * the loop ended while the scope was active, the VPN was CONNECTED and the TUN was not being
 * updated, the status is set to ERROR and the service is stopped.
 */
package world.invibe.ximera

import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import world.invibe.ximera.shared.net.DataPlaneClient
import world.invibe.ximera.shared.net.tun.Http3PathProbe
import world.invibe.ximera.shared.net.tun.TunTcpNat
import world.invibe.ximera.shared.protocol.RoutingRule
import world.invibe.ximera.shared.viewmodel.VpnStateHolder
import world.invibe.ximera.shared.viewmodel.VpnStatus

internal suspend fun receiveLoopJob(
    scope: CoroutineScope,
    dpClient: DataPlaneClient,
    service: XimeraVpnService,
    tcpNat: TunTcpNat,
    inboundCount: Ref.IntRef,
    http3: Http3PathProbe,
    rules: List<RoutingRule>,
    tunLock: Any,
    tunOut: FileOutputStream,
) {
    try {
        dpClient.receiveLoop { connId, data ->
            inboundPacketHandler(
                tcpNat,
                inboundCount,
                http3,
                service,
                rules,
                tunLock,
                tunOut,
                connId,
                data,
            )
        }
    } catch (e: Exception) {
        // Cancellation is the normal way this loop is stopped, so it is not logged as a failure.
        if (e !is kotlinx.coroutines.CancellationException) {
            android.util.Log.e("XimeraVpn", "Data plane receive loop failed: ${e.message}")
        }
    } finally {
        VpnStateHolder.flushSessionTraffic()
        // All three conditions must hold. This keeps a deliberate shutdown or a TUN rebuild from
        // being reported as an error.
        if (scope.isActive &&
            VpnStateHolder.status.value == VpnStatus.CONNECTED &&
            !service.isUpdatingTun
        ) {
            android.util.Log.e("XimeraVpn", "Data plane receive loop ended while VPN connected")
            VpnStateHolder.updateStatus(VpnStatus.ERROR)
            service.stopVpn()
        }
    }
}
