/*
 * Measures the given scan modes through the driver, or every supported mode when none are given,
 * tracks analytics when data returns, and posts status and measurements via the handler.
 */
package com.dalsatra.universalsdk

import com.dalsatra.universalsdk.internal.AnalyticsUtils

internal class MeasureAction(
    private val modes: Array<out ScanMode>,
    private val compat: DeviceCompat,
    private val listener: OnDeviceResultListener
) {
    suspend operator fun invoke() {
        // An empty array falls back to compat.supportedModes.
        val modes = modes.takeIf { it.isNotEmpty() }
            ?: compat.supportedModes
        var status: CommandStatus = CommandStatus.ERROR_INTERNAL
        var measurements: Map<ScanMode, IMeasurementData>? = null

        compat.driver?.measureSuspend(arrayOf(*modes))?.let { result ->
            status = result.status
            measurements = result.measurements
        }

        // Tracking needs both a tracker and non-null measurements.
        compat.analyticsTracker?.let { tracker ->
            measurements?.let { data ->
                AnalyticsUtils.trackDeviceMeasurementBlocking(tracker, status, data)
            }
        }

        compat.handler.post(MeasureRunnable(listener, status, measurements))
    }
}
