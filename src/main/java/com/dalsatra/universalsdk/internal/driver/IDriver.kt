/*
 * Declares the contract each driver fulfils: suspending forms of every device operation that
 * return a DeviceResult directly, plus a status-carrying disconnect. IDeviceCompat members are
 * given defaults here. The no-argument disconnect forwards to disconnect(DeviceStatus.SUCCESS),
 * rssi reads Int.MIN_VALUE and drops writes, id is empty, and interfaceType is UNDEFINED. Each
 * listener-based operation throws UnsupportedOperationException, so an implementation only needs
 * the suspend methods, permissionGranted and disconnect(status).
 */
package com.dalsatra.universalsdk.internal.driver

import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.IDeviceCompat
import com.dalsatra.universalsdk.InterfaceType
import com.dalsatra.universalsdk.OnDeviceResultListener
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener

/**
 * Interface that defines the suspending operations in use by the driver implementations.
 */
interface IDriver : IDeviceCompat {
    /**
     * Routes the parameterless IDeviceCompat call to the status form, so a plain disconnect always
     * reports SUCCESS and a driver writes only one disconnect body.
     */
    override fun disconnect() {
        disconnect(DeviceStatus.SUCCESS)
    }
    fun disconnect(status: DeviceStatus)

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

    /**
     * A driver is run through the suspending forms above by DeviceCompat, which keeps the
     * listeners, the transport and the signal strength; a driver has none of these, and its
     * listener forms are not for use.
     */
    override var rssi: Int
        get() = Int.MIN_VALUE
        set(_) {}
    override val id: String get() = ""
    override val interfaceType: InterfaceType get() = InterfaceType.UNDEFINED
    /**
     * Returning Nothing lets each override below match whatever return type its IDeviceCompat
     * method declares, while every call ends in the throw.
     */
    private fun notOnDriver(): Nothing = throw UnsupportedOperationException("Drivers run through DeviceCompat")
    override fun connect(listener: IDeviceCompat.OnDeviceStateChangeListener) = notOnDriver()
    override fun ledTest(listener: OnDeviceResultListener) = notOnDriver()
    override fun measure(listener: OnDeviceResultListener, vararg modes: ScanMode) = notOnDriver()
    override fun runFieldCalibration(listener: OnDeviceResultListener, tileString: String) = notOnDriver()
    override fun invalidateFieldCalibration(listener: OnDeviceResultListener) = notOnDriver()
    override fun setFieldCalibrationEnabled(listener: OnDeviceResultListener, enabled: Boolean) = notOnDriver()
    override fun setTemperatureCompensationEnabled(listener: OnDeviceResultListener, enabled: Boolean) = notOnDriver()
    override fun setHapticFeedbackEnabled(listener: OnDeviceResultListener, enabled: Boolean) = notOnDriver()
    override fun setRgbFeedbackEnabled(listener: OnDeviceResultListener, enabled: Boolean) = notOnDriver()

    /** Only drivers with field calibration read tile strings */
    override fun isTileStringValid(tileString: String): Boolean? = null

    companion object {
        /**
         * Format pattern with two %s slots, filled in order, for example
         * String.format(MESSAGE_INCORRECT_DEVICE_TYPE, className, deviceType).
         */
        const val MESSAGE_INCORRECT_DEVICE_TYPE = "Class %s only supports %s devices"
        const val BATTERY_LEVEL_LOW = 5
    }
}
