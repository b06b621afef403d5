package com.dalsatra.universalsdk

import kotlin.jvm.internal.Ref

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

            val status = Ref.ObjectRef<CommandStatus>()
            status.element = CommandStatus.ERROR_INTERNAL
            val resultObject = Ref.ObjectRef<Map<ScanMode, IMeasurementData>?>()

            val result =
            compat.driver?.setTemperatureCompensationSuspend(enabled)
            if (result != null)
            {
                status.element = result.status
                resultObject.element = result.measurements
            }

            compat.handler.post(
                    SetTemperatureCompensationEnabledRunnable(listener, status.element, resultObject.element))
        }
}
