package com.dalsatra.universalsdk

internal class SetFieldCalibrationAction(
    private val compat: DeviceCompat,
    private val enabled: Boolean,
    private val listener: OnDeviceResultListener
) {
    suspend operator fun invoke() {
        // Stays ERROR_INTERNAL with null data when there is no driver or no result.
        var rawResult: CommandStatus = CommandStatus.ERROR_INTERNAL
        var rawData: Map<ScanMode, IMeasurementData>? = null

        compat.driver?.setFieldCalibrationSuspend(enabled)?.let { result ->
            rawResult = result.status
            rawData = result.measurements
        }

        val mainHandler = compat.handler
        // The result is always delivered through the handler.
        mainHandler.post(SetFieldCalibrationEnabledRunnable(listener, rawResult, rawData))
    }
}
