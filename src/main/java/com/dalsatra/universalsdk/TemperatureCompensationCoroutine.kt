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
            val resultObject = Ref.ObjectRef<Any?>()

            val result =
            compat.driver?.setTemperatureCompensationSuspend(enabled)
            if (result != null)
            {
                status.element = result.status
                resultObject.element = result.measurements
            }

            compat.handler.post(
                    TemperatureCompensationResultRunnable(listener, status, resultObject))
        }
}
