/*
 * Runs the driver's field-calibration invalidation and posts a runnable carrying the listener and
 * resulting status to the compat handler.
 */
package com.dalsatra.universalsdk

internal class InvalidateFieldCalibrationAction(
    private val compat: DeviceCompat,
    private val listener: OnDeviceResultListener
) {
    suspend operator fun invoke() {
        // Stays ERROR_INTERNAL when the driver is missing or returns null.
        var status: CommandStatus = CommandStatus.ERROR_INTERNAL
        compat.driver?.invalidateFieldCalibrationSuspend()
            ?.let { result ->
                status = result.status
            }
        compat.handler.post(InvalidateFieldCalibrationRunnable(listener, status))
    }
}
