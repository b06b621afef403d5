package com.dalsatra.universalsdk

internal class InvalidateFieldCalibrationAction(
    private val compat: DeviceCompat,
    private val listener: OnDeviceResultListener
) {
    suspend operator fun invoke() {
        // Stays ERROR_INTERNAL when there is no driver or the call returns null, so the listener
        // always gets a status.
        var rawResult: CommandStatus = CommandStatus.ERROR_INTERNAL
        compat.driver?.invalidateFieldCalibrationSuspend()
            ?.let { result ->
                rawResult = result.status
            }
        val mainHandler = compat.handler
        mainHandler.post(InvalidateFieldCalibrationRunnable(listener, rawResult))
    }
}
