package world.invibe.ximera.shared.viewmodel

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

/**
 * On CONNECTED starts full chain latency measurement and may prompt about battery optimization;
 * on any other status stops the measurement and clears its value.
 */
internal class VpnStatusCollector(
    private val model: VpnViewModel,
) : FlowCollector<VpnStatus> {
    override suspend fun emit(value: VpnStatus) {
        // Only CONNECTED starts measurement; every other status, transitional ones included, takes
        // the stop branch.
        if (value == VpnStatus.CONNECTED) {
            model.startFullChainLatencyMeasurement()
            model.maybePromptBatteryOptimization()
        } else {
            // Cancel before dropping the reference; nulling alone would leave the job running.
            model.fullChainLatencyJob?.cancel()
            model.fullChainLatencyJob = null
            // Clearing the value stops a latency from an earlier connection showing while not
            // connected.
            model._fullChainLatency.value = null
        }
    }
}
