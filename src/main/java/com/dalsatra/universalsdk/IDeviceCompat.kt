package com.dalsatra.universalsdk

import android.content.Context
import java.util.Date

/**
 * A colour-measurement device, attached over Bluetooth LE, USB or simulated. Command results
 * arrive on an [OnDeviceResultListener], connection changes on an [OnDeviceStateChangeListener],
 * both on the main thread.
 */
interface IDeviceCompat {
    companion object {
        /**
         * A virtual device that simulates a device of [type], or null when the licence does not
         * cover that type.
         */
        fun getVirtual(context: Context, type: DeviceType): IDeviceCompat? =
            DeviceCompat.getVirtual(context, type)
    }

    /**
     * Callbacks for the connection of a device.
     */
    interface OnDeviceStateChangeListener {
        fun onConnected(sender: IDeviceCompat)
        fun onDisconnected(sender: IDeviceCompat, status: DeviceStatus)
        fun onBatteryStateChanged(sender: IDeviceCompat, newState: Int)
        fun onExtPowerStateChanged(sender: IDeviceCompat, newState: Boolean)
    }

    /** Signal strength in dBm when found, Int.MIN_VALUE when unknown */
    var rssi: Int
    val id: String
    val interfaceType: InterfaceType
    val state: DeviceState
    val type: DeviceType
    val note: String
    val serialNumber: String
    val firmwareVersion: DeviceVersion
    val hardwareVersion: DeviceVersion
    val softwareVersion: DeviceVersion
    /** Battery level in percent, null when unknown */
    val batteryLevel: Int?
    /** True when there is enough power to run commands */
    val powerState: Boolean
    val extPowerState: Boolean
    val scanTemperature: Float?
    val referenceTemperature: Float?
    val referenceDate: Date?
    val scanCount: Int?

    fun connect(listener: OnDeviceStateChangeListener)
    fun disconnect()
    fun ledTest(listener: OnDeviceResultListener)

    val supportedModes: Array<ScanMode>
    val supportedReferences: Array<ReferenceWhite>
    fun isModeSupported(mode: ScanMode): Boolean = supportedModes.contains(mode)
    fun providesColor(reference: ReferenceWhite): Boolean = supportedReferences.contains(reference)

    /**
     * Measures in each of [modes]; none means every supported mode.
     */
    fun measure(listener: OnDeviceResultListener, vararg modes: ScanMode)

    val supportsFieldCalibration: Boolean
    val fieldCalibrationDue: Boolean
    var fieldCalibrationMaxDelta: Double
    val fieldCalibrationEnabled: Boolean
    fun runFieldCalibration(listener: OnDeviceResultListener, tileString: String)
    fun invalidateFieldCalibration(listener: OnDeviceResultListener)
    fun setFieldCalibrationEnabled(listener: OnDeviceResultListener, enabled: Boolean)
    /**
     * Whether [tileString] is a reference tile for this device; null when it cannot be read or
     * the device has no field calibration.
     */
    fun isTileStringValid(tileString: String): Boolean?

    val supportsTemperatureCompensation: Boolean
    val temperatureCompensationEnabled: Boolean
    fun setTemperatureCompensationEnabled(listener: OnDeviceResultListener, enabled: Boolean)

    val supportsHapticFeedback: Boolean
    val hapticFeedbackEnabled: Boolean
    fun setHapticFeedbackEnabled(listener: OnDeviceResultListener, enabled: Boolean)

    val supportsRgbFeedback: Boolean
    val rgbFeedbackEnabled: Boolean
    fun setRgbFeedbackEnabled(listener: OnDeviceResultListener, enabled: Boolean)
}
