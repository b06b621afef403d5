/*
 * Adapts a device of type PRO to the IDriver interface. Most properties are read straight from the
 * device, and unsupported features answer with null, false, NaN or ERROR_NOT_SUPPORTED. Connecting
 * opens the device and then runs an LED test. A measurement checks readiness and power, takes an
 * unlit scan to detect ambient light, takes a lit scan, turns the LEDs off, and calibrates the lit
 * scan with the D50_2 coefficients into a single M2 result. The suspend logic lives in companion
 * functions that receive the driver instance as a parameter.
 */
package com.dalsatra.universalsdk.internal.driver

import android.util.Log
import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.DeviceVersion
import com.dalsatra.universalsdk.IMeasurementData
import com.dalsatra.universalsdk.MeasurementData
import com.dalsatra.universalsdk.OnDeviceResultListener
import com.dalsatra.universalsdk.ReferenceWhite
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.device.IDeviceTypeA
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB
import java.util.Date
import java.util.EnumMap
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Construction fails with IllegalArgumentException unless the device reports DeviceType.PRO, so
 * every instance wraps a PRO device.
 */
internal open class DriverPro(private val device: IDeviceTypeA) : IDriver {

    companion object {
        private val deviceType: DeviceType = DeviceType.PRO

        /**
         * Returns false only when the device connection fails. The LED test's result is ignored,
         * so a test refused with ERROR_NOT_READY or ERROR_LOW_POWER still yields true.
         */
        private suspend fun runConnect(driver: DriverPro, listener: OnInternalStateChangeListener): Boolean {
            if (!driver.device.connect(listener)) return false
            driver.ledTestSuspend()
            return true
        }

        private suspend fun runLedTest(driver: DriverPro): OnDeviceResultListener.DeviceResult {
            // State is checked before power, so a busy device with a low battery reports
            // ERROR_NOT_READY.
            if (driver.state != DeviceState.IDLE) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_READY)
            if (!driver.powerState) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_LOW_POWER)
            // (-1).toByte() has all eight bits set, the same byte as 0xFF.toByte() used for LEDs
            // on in runMeasure.
            driver.device.setLed((-1).toByte())
            delay(500) // turn LEDs on for half a second to allow a visual light test
            driver.device.setLed(0)
            return OnDeviceResultListener.DeviceResult(CommandStatus.SUCCESS)
        }

        /**
         * Preconditions are checked in order: state, power, coefficients, then modes. Failures up
         * to that point return without touching the hardware. Any failed LED or scan step
         * afterwards also disconnects the device with ERROR_INTERNAL.
         */
        private suspend fun runMeasure(driver: DriverPro, modes: Array<out ScanMode>): OnDeviceResultListener.DeviceResult {
            if (driver.state != DeviceState.IDLE) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_READY)
            if (!driver.powerState) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_LOW_POWER)

            val coeffsD50 = driver.device.coefficientMap[ReferenceWhite.D50_2]
            if (coeffsD50 == null) {
                Log.e("DriverPro", "Could not fetch coefficients for D50_2")
                return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
            }

            // Duplicates collapse, so [M2, M2] is validated and measured once. An empty array
            // gives ERROR_INVALID_ARGUMENT. Each mode must be supported, and only M2 is, so any
            // other mode gives ERROR_NOT_SUPPORTED.
            val distinctModes = modes.distinct()
            if (distinctModes.isEmpty()) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)
            distinctModes.forEach {
                if (!driver.isModeSupported(it)) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
            }

            // LEDs OFF, get scan dark, check for ambient light
            if (!driver.device.setLed(0x00)) {
                Log.e("DriverPro", "Could not set LEDs OFF")
                driver.device.disconnect(DeviceStatus.ERROR_INTERNAL)
                return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
            }
            // The dark scan is used only for ambient-light detection and is not subtracted from
            // the lit scan.
            val dataScanDark = driver.device.requestScan()
            if (dataScanDark == null) {
                Log.e("DriverPro", "Could not request raw scan dark")
                driver.device.disconnect(DeviceStatus.ERROR_INTERNAL)
                return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
            }
            val isLightDetected = IDeviceTypeA.Util.isAmbientLightDetected(dataScanDark)

            // LEDs ON, get scan
            if (!driver.device.setLed(0xFF.toByte())) {
                Log.e("DriverPro", "Could not set LEDs ON")
                driver.device.disconnect(DeviceStatus.ERROR_INTERNAL)
                return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
            }
            delay(10) // short pause with LEDs on before the lit scan
            // This lit scan is the only raw data passed on to calibration.
            val dataScan = driver.device.requestScan()
            if (dataScan == null) {
                Log.e("DriverPro", "Could not request raw scan with LEDs")
                driver.device.disconnect(DeviceStatus.ERROR_INTERNAL)
                return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
            }

            // LEDs OFF and compute
            if (!driver.device.setLed(0x00)) {
                Log.e("DriverPro", "Could not set LEDs OFF")
                driver.device.disconnect(DeviceStatus.ERROR_INTERNAL)
                return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
            }

            // scan status byte: 17 when ambient light was detected, 1 otherwise
            val scanStatus: Byte = if (isLightDetected) 17 else 1
            // Calibration runs before the completion check, so it is computed even when the status
            // later returns without data.
            val allData = calibrateData(scanStatus, dataScan, coeffsD50)
            val status = IDeviceTypeB.commandStatus(scanStatus)
            // When the status byte does not count as completed, only the derived status is
            // returned, with no measurement map.
            if (!IDeviceTypeB.isScanCompleted(scanStatus)) return OnDeviceResultListener.DeviceResult(status)
            // The map always holds exactly one M2 entry, whatever modes were requested after
            // validation.
            val map = EnumMap<ScanMode, IMeasurementData>(ScanMode::class.java)
            map.putAll(arrayOf(ScanMode.M2 to allData))
            return OnDeviceResultListener.DeviceResult(status, map)
        }

        /**
         * Wraps the status byte and the calibrated values in a Pro measurement. A null result from
         * applyToRaw is replaced by the shared error array rather than failing the measurement.
         */
        private fun calibrateData(scanStatus: Byte, dataScan: IntArray,
                coefficients: IDeviceTypeA.CalibrationCoefficients): MeasurementData.Pro {
            // fall back to the error array when the raw data cannot be calibrated
            val computed = coefficients.applyToRaw(dataScan) ?: IDeviceTypeA.CalibrationCoefficients.ERROR_ARRAY
            return MeasurementData.Pro(scanStatus, computed)
        }
    }

    /**
     * Both arrays are fixed at construction: M2 is the only scan mode and D50_2 the only reference
     * white.
     */
    final override val supportedModes: Array<ScanMode>
    final override val supportedReferences: Array<ReferenceWhite>
    init {
        if (device.type == deviceType) {
            supportedModes = arrayOf(ScanMode.M2)
            supportedReferences = arrayOf(ReferenceWhite.D50_2)
        } else throw IllegalArgumentException("Class ${this::class.java.simpleName}" +
                " only supports ${deviceType.fullName} devices")
    }

    /**
     * These getters read the device on every access and cache nothing, so values follow the
     * device's current state.
     */
    override val permissionGranted: Boolean get() = device.permissionGranted

    override val state: DeviceState get() = device.state
    override val type: DeviceType get() = device.type

    override val note: String get() = device.note

    override val serialNumber: String get() = device.serialNumber
    override val firmwareVersion: DeviceVersion get() = device.firmwareVersion
    override val hardwareVersion: DeviceVersion get() = device.hardwareVersion
    override val softwareVersion: DeviceVersion get() = device.softwareVersion

    // battery level rounded to the nearest 10
    override val batteryLevel: Int? get() = device.batteryLevel?.let { (it / 10.0).roundToInt() * 10 }
    /**
     * Uses the rounded level, for example 47 becomes 4.7, rounds to 5, then 50, and 45 becomes
     * 4.5, rounds to 5, then 50. The comparison is strictly greater than BATTERY_LEVEL_LOW. An
     * unknown level counts as 0, so power then depends only on external power.
     */
    override val powerState: Boolean get() = (batteryLevel ?: 0) > IDriver.BATTERY_LEVEL_LOW || extPowerState

    override val extPowerState: Boolean get() = device.extPowerState

    // SCAN_TEMP or REF_TEMP not supported for device type
    override val scanTemperature: Float? get() = null
    override val referenceTemperature: Float? get() = null

    // REF_WHITE_DATE not supported for device type
    override val referenceDate: Date? get() = null

    // SCAN_COUNT not supported for device type
    override val scanCount: Int? get() = null

    // field calibration not supported for device type
    override val supportsFieldCalibration: Boolean get() = false
    override val fieldCalibrationDue: Boolean get() = false
    /**
     * Always reads NaN, and assigned values are discarded.
     */
    override var fieldCalibrationMaxDelta: Double
        get() { return Double.NaN }
        set(value) {}

    override val fieldCalibrationEnabled: Boolean get() { return false }
    override suspend fun setFieldCalibrationSuspend(enabled: Boolean): OnDeviceResultListener.DeviceResult { return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED) }

    // TEMP_COMP not supported for device type
    override val supportsTemperatureCompensation: Boolean get() = false
    override val temperatureCompensationEnabled: Boolean get() { return false }
    override suspend fun setTemperatureCompensationSuspend(enabled: Boolean): OnDeviceResultListener.DeviceResult { return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED) }

    override val supportsHapticFeedback: Boolean get() = false // Pro does not support Haptic Feedback
    override val hapticFeedbackEnabled: Boolean get() = false
    override suspend fun setHapticFeedbackSuspend(enabled: Boolean): OnDeviceResultListener.DeviceResult = OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)

    override val supportsRgbFeedback: Boolean get() = false // Pro does not support RGB Feedback
    override val rgbFeedbackEnabled: Boolean get() = false
    override suspend fun setRgbFeedbackSuspend(enabled: Boolean): OnDeviceResultListener.DeviceResult = OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)

    /**
     * Only delegates to the device. runMeasure also calls device.disconnect directly on hardware
     * failures, bypassing this method.
     */
    override fun disconnect(status: DeviceStatus) {
        device.disconnect(status)
    }

    /**
     * Must complete before measuring, since runMeasure requires the IDLE state and an open device.
     */
    override suspend fun connectSuspend(listener: OnInternalStateChangeListener): Boolean = runConnect(this, listener)

    override suspend fun runFieldCalibrationSuspend(tileString: String): OnDeviceResultListener.DeviceResult = OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)

    override suspend fun invalidateFieldCalibrationSuspend(): OnDeviceResultListener.DeviceResult = OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)

    /**
     * Can be called on its own after connecting, with the same IDLE and power checks as during
     * connect.
     */
    override suspend fun ledTestSuspend(): OnDeviceResultListener.DeviceResult = runLedTest(this)

    /**
     * The array is passed through unchanged, and deduplication and validation happen in
     * runMeasure.
     */
    override suspend fun measureSuspend(modes: Array<ScanMode>): OnDeviceResultListener.DeviceResult
            = runMeasure(this, modes)
}
