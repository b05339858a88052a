/*
 * Turns the session byte counters in VpnStateHolder into smoothed download and upload rates, a
 * 30-point rate history and a connection duration, all published as StateFlows. onVpnStatusChanged
 * starts a one-second ticker coroutine on CONNECTED and stops it on any other status. Each tick
 * flushes session traffic, takes the byte deltas since the last tick, smooths them and publishes
 * the results under the object's lock. stopTracking takes the same lock to cancel the ticker and
 * reset every flow.
 */
package world.invibe.ximera.shared.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import world.invibe.ximera.nowMillis

object SpeedTelemetry {

    /**
     * Non-null only between startTracking and stopTracking; its active state stops a second ticker
     * from being launched.
     */
    private var tickerJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var connectionStartTime: Long = 0L

    private val _speedDownBps = MutableStateFlow(0L)
    val speedDownBps: StateFlow<Long> = _speedDownBps.asStateFlow()

    private val _speedUpBps = MutableStateFlow(0L)
    val speedUpBps: StateFlow<Long> = _speedUpBps.asStateFlow()

    private val _speedHistory = MutableStateFlow<List<SpeedDataPoint>>(emptyList())
    val speedHistory: StateFlow<List<SpeedDataPoint>> = _speedHistory.asStateFlow()

    private val _connectionDurationSec = MutableStateFlow(0L)
    val connectionDurationSec: StateFlow<Long> = _connectionDurationSec.asStateFlow()

    fun onVpnStatusChanged(status: VpnStatus) {
        if (status == VpnStatus.CONNECTED) startTracking() else stopTracking()
    }

    fun startTracking() {
        // A repeat call while the ticker runs keeps the existing counters and history.
        if (tickerJob?.isActive == true) return
        connectionStartTime = nowMillis
        _connectionDurationSec.value = 0L
        _speedDownBps.value = 0L
        _speedUpBps.value = 0L
        // Seeds 30 zero points 1000 ms apart, ending now, so the chart starts full: base 100000
        // gives timestamps 71000 to 100000.
        _speedHistory.value = buildList {
            val base = nowMillis
            repeat(30) { add(SpeedDataPoint(base - (29 - it) * 1000, 0L, 0L)) }
        }

        tickerJob = scope.launch {
            // The baseline is read when the coroutine starts, so bytes counted earlier are not
            // reported as speed.
            var lastDown = VpnStateHolder.sessionBytesDown.value
            var lastUp   = VpnStateHolder.sessionBytesUp.value
            while (isActive) {
                // One tick per second makes each byte delta roughly a bytes-per-second rate.
                delay(1000)
                VpnStateHolder.flushSessionTraffic()
                val down = VpnStateHolder.sessionBytesDown.value
                val up   = VpnStateHolder.sessionBytesUp.value
                // Clamped so a counter that drops gives zero, not a negative rate.
                val raw = maxOf(0L, down - lastDown)
                val rawUp = maxOf(0L, up - lastUp)
                // Exponential smoothing: 70% new sample, 30% previous value
                val smoothed = (raw * 0.7 + _speedDownBps.value * 0.3).toLong()
                // For example, a raw 1000 with a previous 500 gives 700 + 150 = 850.
                val smoothedUp = (rawUp * 0.7 + _speedUpBps.value * 0.3).toLong()
                // Written under the lock stopTracking takes, and only while not cancelled, so a tick
                // never lands after its reset.
                synchronized(this@SpeedTelemetry) {
                    if (!isActive) return@launch
                    _speedDownBps.value = smoothed
                    _speedUpBps.value = smoothedUp
                    // The baseline moves only when the tick publishes.
                    lastDown = down; lastUp = up
                    val now = nowMillis
                    _connectionDurationSec.value = maxOf(0L, (now - connectionStartTime) / 1000)
                    _speedHistory.value = (_speedHistory.value + SpeedDataPoint(now, smoothed, smoothedUp)).takeLast(30)
                }
            }
        }
    }

    /**
     * Clears the history to empty rather than to the 30 seeded zero points.
     */
    fun stopTracking() = synchronized(this) {
        tickerJob?.cancel()
        tickerJob = null
        _speedDownBps.value = 0L
        _speedUpBps.value = 0L
        _connectionDurationSec.value = 0L
        _speedHistory.value = emptyList()
    }
}
