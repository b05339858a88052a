/*
 * Ktor progress callback that turns cumulative uploaded bytes into a smoothed Mbps figure and
 * publishes it to the view model's live speed flow. The last sample time, byte count and smoothed
 * value live in Ref holders passed in, so they persist between callbacks and the creator of the
 * listener sees the same values.
 */
package world.invibe.ximera.shared.viewmodel

import io.ktor.client.content.ProgressListener
import kotlin.time.TimeSource

internal class UploadProgressListener(
    private val lastUpSampleTime: kotlin.jvm.internal.Ref.ObjectRef<kotlin.time.TimeSource.Monotonic.ValueTimeMark>,
    private val lastUpBytes: kotlin.jvm.internal.Ref.LongRef,
    private val smoothedUpMbps: kotlin.jvm.internal.Ref.DoubleRef,
    private val viewModel: VpnViewModel,
) : ProgressListener {
    override suspend fun onProgress(bytesSentTotal: Long, contentLength: Long?) {
        val now = TimeSource.Monotonic.markNow()
        val elapsedMs = (now - lastUpSampleTime.element).inWholeMilliseconds
        // Samples at most once per 150 ms. Example: 250_000 bytes sent in 400 ms give 5 Mbps; with
        // 8 Mbps already smoothed, the stored value becomes 0.3×5 + 0.7×8 = 7.1.
        if (elapsedMs >= 150) {
            val byteDelta = bytesSentTotal - lastUpBytes.element
            val seconds = elapsedMs / 1000.0
            if (seconds > 0) {
                val instMbps = byteDelta * 8.0 / seconds / 1_000_000.0
                // Exponential moving average; the first sample is taken as is
                smoothedUpMbps.element = if (smoothedUpMbps.element == 0.0) {
                    instMbps
                } else {
                    0.3 * instMbps + 0.7 * smoothedUpMbps.element
                }
                viewModel._liveSpeedMbps.value = smoothedUpMbps.element
            }
            lastUpSampleTime.element = now
            lastUpBytes.element = bytesSentTotal
        }
    }
}
