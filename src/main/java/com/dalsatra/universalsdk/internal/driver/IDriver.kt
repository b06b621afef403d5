package com.dalsatra.universalsdk.internal.driver

import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.IDeviceCompat
import com.dalsatra.universalsdk.OnDeviceResultListener
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener

/**
 * Interface that defines the suspending operations in use by the driver implementations.
 */
internal interface IDriver : IDeviceCompat {
    /**
     * The no-argument disconnect reports a normal, successful disconnect; implementations only
     * need to handle the status overload.
     */
    override fun disconnect() {
        disconnect(DeviceStatus.SUCCESS)
    }
    fun disconnect(status: DeviceStatus)

    /**
     * Returns whether the connection succeeded; state changes are reported through the listener.
     */
    suspend fun connectSuspend(listener: OnInternalStateChangeListener): Boolean

    val permissionGranted: Boolean

    suspend fun ledTestSuspend(): OnDeviceResultListener.DeviceResult

    suspend fun measureSuspend(modes: Array<ScanMode>): OnDeviceResultListener.DeviceResult

    suspend fun runFieldCalibrationSuspend(tileString: String): OnDeviceResultListener.DeviceResult

    suspend fun invalidateFieldCalibrationSuspend(): OnDeviceResultListener.DeviceResult

    suspend fun setFieldCalibrationSuspend(enabled: Boolean): OnDeviceResultListener.DeviceResult

    suspend fun setTemperatureCompensationSuspend(enabled: Boolean): OnDeviceResultListener.DeviceResult

    suspend fun setHapticFeedbackSuspend(enabled: Boolean): OnDeviceResultListener.DeviceResult

    suspend fun setRgbFeedbackSuspend(enabled: Boolean): OnDeviceResultListener.DeviceResult

    companion object {
        /**
         * Format string taking two arguments: the implementing class name, then the device type it
         * accepts.
         */
        const val MESSAGE_INCORRECT_DEVICE_TYPE = "Class %s only supports %s devices"
        /**
         * Battery level at or below which a device counts as low; units follow whatever each
         * driver reports.
         */
        const val BATTERY_LEVEL_LOW = 5
    }
}
