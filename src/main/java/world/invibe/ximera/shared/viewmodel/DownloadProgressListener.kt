/*
 * Ktor progress callback that turns cumulative downloaded bytes into a smoothed Mbps figure and
 * publishes it to the view model's live speed flow. The last sample time, byte count and smoothed
 * value live in Ref holders passed in, so they persist between callbacks and the creator of the
 * listener sees the same values.
 */
package world.invibe.ximera.shared.viewmodel

import io.ktor.client.content.ProgressListener
import kotlin.time.TimeSource

internal class DownloadProgressListener(
    private val lastDlSampleTime: kotlin.jvm.internal.Ref.ObjectRef<kotlin.time.TimeSource.Monotonic.ValueTimeMark>,
    private val lastDlBytes: kotlin.jvm.internal.Ref.LongRef,
    private val smoothedDlMbps: kotlin.jvm.internal.Ref.DoubleRef,
    private val viewModel: VpnViewModel,
) : ProgressListener {
    override suspend fun onProgress(bytesReadTotal: Long, contentLength: Long?) {
        val now = TimeSource.Monotonic.markNow()
        val elapsedMs = (now - lastDlSampleTime.element).inWholeMilliseconds
        // Samples at most once per 150 ms. Example: 375_000 new bytes over 200 ms give 15 Mbps;
        // with 10 Mbps already smoothed, the stored value becomes 0.3×15 + 0.7×10 = 11.5.
        if (elapsedMs >= 150) {
            val byteDelta = bytesReadTotal - lastDlBytes.element
            val seconds = elapsedMs / 1000.0
            if (seconds > 0) {
                val instMbps = byteDelta * 8.0 / seconds / 1_000_000.0
                // Exponential moving average; the first sample is taken as is
                smoothedDlMbps.element = if (smoothedDlMbps.element == 0.0) {
                    instMbps
                } else {
                    0.3 * instMbps + 0.7 * smoothedDlMbps.element
                }
                viewModel._liveSpeedMbps.value = smoothedDlMbps.element
            }
            lastDlSampleTime.element = now
            lastDlBytes.element = bytesReadTotal
        }
    }
}
