/*
 * Runs the driver's suspending temperature-compensation command and posts a
 * SetTemperatureCompensationEnabledRunnable carrying its status and measurements to
 * compat.handler.
 */
package com.dalsatra.universalsdk

class TemperatureCompensationCoroutine(compat: DeviceCompat, enabled: Boolean, listener: OnDeviceResultListener) {

        val compat: DeviceCompat
        val enabled: Boolean
        val listener: OnDeviceResultListener

        init {
            this.compat = compat
            this.enabled = enabled
            this.listener = listener
        }

        suspend fun execute() {

            // These defaults remain when compat.driver or its result is null, so the listener
            // still receives a runnable, with ERROR_INTERNAL and no measurements.
            var status = CommandStatus.ERROR_INTERNAL
            var measurements: Map<ScanMode, IMeasurementData>? = null

            val result =
            compat.driver?.setTemperatureCompensationSuspend(enabled)
            if (result != null)
            {
                status = result.status
                measurements = result.measurements
            }

            compat.handler.post(
                    SetTemperatureCompensationEnabledRunnable(listener, status, measurements))
        }
}
