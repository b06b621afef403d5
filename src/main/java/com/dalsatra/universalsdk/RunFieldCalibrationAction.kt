package com.dalsatra.universalsdk

import com.dalsatra.universalsdk.internal.AnalyticsUtils

internal class RunFieldCalibrationAction(
    private val compat: DeviceCompat,
    private val fieldName: String,
    private val listener: OnDeviceResultListener
) {
    suspend operator fun invoke() {
        // Stays ERROR_INTERNAL, with null data, if there is no driver or no result.
        var rawResult: CommandStatus = CommandStatus.ERROR_INTERNAL
        var rawData: Map<ScanMode, IMeasurementData>? = null

        compat.driver?.runFieldCalibrationSuspend(fieldName)?.let { result ->
            rawResult = result.status
            rawData = result.measurements
        }

        // Tracked only when a tracker is set and the calibration returned measurements.
        compat.analyticsTracker?.let { tracker ->
            rawData?.let { rawData ->
                AnalyticsUtils.trackDeviceFieldCalibrationBlocking(tracker, rawResult, rawData)
            }
        }

        val mainHandler = compat.handler
        // The listener always gets a callback, even when the driver is absent.
        mainHandler.post(RunFieldCalibrationRunnable(listener, rawResult, rawData))
    }
}
