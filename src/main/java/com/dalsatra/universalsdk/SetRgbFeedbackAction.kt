/*
 * Turns RGB feedback on or off through the driver and posts a runnable with listener, status and
 * any measurements to the compat handler.
 */
package com.dalsatra.universalsdk

internal class SetRgbFeedbackAction(
    private val compat: DeviceCompat,
    private val enabled: Boolean,
    private val listener: OnDeviceResultListener
) {
    suspend operator fun invoke() {
        // Kept when no driver exists.
        var status: CommandStatus = CommandStatus.ERROR_INTERNAL
        var measurements: Map<ScanMode, IMeasurementData>? = null

        compat.driver?.setRgbFeedbackSuspend(enabled)?.let { result ->
            status = result.status
            measurements = result.measurements
        }

        compat.handler.post(SetRgbFeedbackEnabledRunnable(listener, status, measurements))
    }
}
