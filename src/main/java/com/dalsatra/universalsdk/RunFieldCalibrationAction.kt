/*
 * Runs field calibration for the named field through the driver, tracks analytics when
 * measurements return, then posts a runnable with listener, status and measurements to the compat
 * handler.
 */
package com.dalsatra.universalsdk

import com.dalsatra.universalsdk.internal.AnalyticsUtils

internal class RunFieldCalibrationAction(
    private val compat: DeviceCompat,
    private val fieldName: String,
    private val listener: OnDeviceResultListener
) {
    suspend operator fun invoke() {
        var status: CommandStatus = CommandStatus.ERROR_INTERNAL
        // When the driver is missing, this stays null and status stays ERROR_INTERNAL, so
        // analytics is skipped.
        var measurements: Map<ScanMode, IMeasurementData>? = null

        compat.driver?.runFieldCalibrationSuspend(fieldName)?.let { result ->
            status = result.status
            measurements = result.measurements
        }

        compat.analyticsTracker?.let { tracker ->
            measurements?.let { data ->
                AnalyticsUtils.trackDeviceFieldCalibrationBlocking(tracker, status, data)
            }
        }

        compat.handler.post(RunFieldCalibrationRunnable(listener, status, measurements))
    }
}
