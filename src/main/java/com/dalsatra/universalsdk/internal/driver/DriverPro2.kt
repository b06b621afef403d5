/*
 * Adapts a Pro 2 device of kind IDeviceTypeA to the IDriver interface. Most properties read
 * straight from the wrapped device, and field calibration, haptic and RGB feedback report
 * not-supported. Temperature compensation is only a local flag that is read at measurement time.
 * measureSuspend takes a dark scan, a scan with LED group 1 and a scan with LED group 2, then
 * builds a status byte from the ambient-light check. It passes the two lit scans through
 * calibrateData, which applies temperature compensation if the flag is set and then always applies
 * the calibration coefficients. Battery level comes from averaging the device's battery sample
 * queue in batteryStateLookup.
 */
package com.dalsatra.universalsdk.internal.driver

import android.util.Log
import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.MeasurementData
import com.dalsatra.universalsdk.OnDeviceResultListener
import com.dalsatra.universalsdk.ReferenceWhite
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.internal.IntNonBlockingQueue
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.device.IDeviceTypeA
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB
import kotlinx.coroutines.delay
import java.util.Date
import java.util.EnumMap

/**
 * Class that interfaces with a Nix Pro 2 ([IDeviceTypeA] variant)
 */
class DriverPro2(private val device: IDeviceTypeA) : IDriver {
    override val supportsTemperatureCompensation = true

    /**
     * Defaults to true and changes only through setTemperatureCompensationSuspend. measureSuspend
     * reads it when it calls calibrateData, so a change affects the next measurement.
     */
    override var temperatureCompensationEnabled = true
        private set

    override suspend fun setTemperatureCompensationSuspend(enabled: Boolean): OnDeviceResultListener.DeviceResult {
        // No command is sent to the device, so this call always returns SUCCESS.
        temperatureCompensationEnabled = enabled
        return OnDeviceResultListener.DeviceResult(CommandStatus.SUCCESS)
    }

    /**
     * M2 is the only mode, so measureSuspend returns ERROR_NOT_SUPPORTED for any other requested
     * mode that isModeSupported rejects.
     */
    override val supportedModes = arrayOf(ScanMode.M2)
    override val supportedReferences = arrayOf(ReferenceWhite.D50_2, ReferenceWhite.D65_10)

    init {
        // Construction fails with IllegalArgumentException unless the wrapped device reports
        // requiredType, so every instance drives a PRO2.
        if (device.type != requiredType) {
            throw IllegalArgumentException(
                "Class ${DriverPro2::class.simpleName} only supports ${requiredType.fullName} devices"
            )
        }
    }

    override val permissionGranted get() = device.permissionGranted
    override val state get() = device.state
    override val type get() = device.type
    override val note get() = device.note
    override val serialNumber get() = device.serialNumber

    override val firmwareVersion get() = device.firmwareVersion
    override val hardwareVersion get() = device.hardwareVersion
    override val softwareVersion get() = device.softwareVersion
    /**
     * A null battery level counts as 0, so without a battery queue only external power makes this
     * true. Otherwise the level must be strictly above IDriver.BATTERY_LEVEL_LOW.
     */
    override val powerState: Boolean get() = (batteryLevel ?: 0) > IDriver.BATTERY_LEVEL_LOW || extPowerState
    override val extPowerState: Boolean get() = device.extPowerState
    /**
     * Null when the device has no battery queue; otherwise the level is bucketed by
     * batteryStateLookup.
     */
    override val batteryLevel: Int? get() = device.batteryQueue?.let { batteryStateLookup(it) }
    override fun disconnect(status: DeviceStatus) {
        device.disconnect(status)
    }
    override val fieldCalibrationDue: Boolean get () { return false }
    override val scanCount: Int? get() { return null }
    override val referenceDate: Date? get() { return null }
    /**
     * The getter always returns NaN and the setter discards the value.
     */
    override var fieldCalibrationMaxDelta: Double
        get() { return Double.NaN }
        set(value) {}
    override val supportsFieldCalibration: Boolean get() = false
    override val fieldCalibrationEnabled: Boolean get() { return false }
    override suspend fun setFieldCalibrationSuspend(enabled: Boolean) : OnDeviceResultListener.DeviceResult {
        return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }
    override val scanTemperature: Float get() = device.fieldTemperature.toFloat()
    override val referenceTemperature: Float get() = device.factoryTemperature.toFloat()
    override val supportsHapticFeedback: Boolean get() = false
    override val hapticFeedbackEnabled: Boolean get() = false
    override suspend fun setHapticFeedbackSuspend(enabled: Boolean) : OnDeviceResultListener.DeviceResult {
        return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }
    override val supportsRgbFeedback: Boolean get() = false
    override val rgbFeedbackEnabled: Boolean get() = false
    override suspend fun setRgbFeedbackSuspend(enabled: Boolean) : OnDeviceResultListener.DeviceResult {
        return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    override suspend fun connectSuspend(listener: OnInternalStateChangeListener): Boolean {
        // The LED test may return early without flashing if the device is not IDLE or power is
        // insufficient; connect still reports true.
        if (device.connect(listener)) {
            // LED test result does not affect the connection outcome
            ledTestSuspend()
            return true
        }
        return false
    }

    override suspend fun ledTestSuspend(): OnDeviceResultListener.DeviceResult {
        // The state check runs before the power check, so a busy device reports ERROR_NOT_READY
        // even when power is also low.
        if (state != DeviceState.IDLE) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_READY)
        if (!powerState) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_LOW_POWER)
        // Lights group 1 and then group 2 for 250 ms each, then switches all LEDs off. Unlike
        // measureSuspend, the Boolean results of setLed are ignored here.
        device.setLed((0xFF).toByte()); delay(250)
        device.setLed((0xFE).toByte()); delay(250)
        device.setLed((0x00).toByte())
        return OnDeviceResultListener.DeviceResult(CommandStatus.SUCCESS)
    }

    override suspend fun measureSuspend(modes: Array<ScanMode>): OnDeviceResultListener.DeviceResult {
        if (state != DeviceState.IDLE) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_READY)
        if (!powerState) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_LOW_POWER)

        // Coefficients are fetched before the modes are validated, so a missing coefficient set
        // yields ERROR_INTERNAL even for an empty or unsupported mode list. No disconnect happens
        // on these two failures.
        val tCoeffD50 = IDeviceTypeA.TemperatureCoefficients.forDevice(device, ReferenceWhite.D50_2)
        val tCoeffD65 = IDeviceTypeA.TemperatureCoefficients.forDevice(device, ReferenceWhite.D65_10)
        val cCoeffD50 = device.coefficientMap[ReferenceWhite.D50_2] ?: run {
            Log.e(TAG, "Could not fetch coefficients for D50_2")
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }
        val cCoeffD65 = device.coefficientMap[ReferenceWhite.D65_10] ?: run {
            Log.e(TAG, "Could not fetch coefficients for D65_10")
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // Duplicates are dropped, so [M2, M2] becomes [M2]. An empty array returns
        // ERROR_INVALID_ARGUMENT before any LED or scan command is issued.
        val scanModes = modes.distinct()
        if (scanModes.isEmpty()) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)
        scanModes.forEach { if (!isModeSupported(it)) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED) }

        // Ensure LED is off
        if (!device.setLed((0x00).toByte())) {
            Log.e(TAG, "Could not set LEDs OFF")
            // From here on, each failed LED or scan command disconnects the device with
            // DeviceStatus.ERROR_INTERNAL before returning.
            device.disconnect(DeviceStatus.ERROR_INTERNAL)
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // Kick off first scan with no LEDs lit
        val rawDark = device.requestScan() ?: run {
            Log.e(TAG, "Could not request raw scan dark")
            device.disconnect(DeviceStatus.ERROR_INTERNAL)
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }
        // The dark scan is used only for this ambient-light check. It is neither subtracted from
        // nor passed into the calibration.
        val ambientLightDetected = IDeviceTypeA.Util.isAmbientLightDetected(rawDark)

        // Activate LED group 1
        if (!device.setLed((0xFF).toByte())) {
            Log.e(TAG, "Could not set LED group 1 ON")
            device.disconnect(DeviceStatus.ERROR_INTERNAL)
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }
        // Waits 10 ms after switching the LEDs before scanning; the same pause precedes the group
        // 2 scan.
        delay(10)
        val rawS1 = device.requestScan() ?: run {
            Log.e(TAG, "Could not request raw scan with LED group 1")
            device.disconnect(DeviceStatus.ERROR_INTERNAL)
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // Activate LED group 2
        if (!device.setLed((0xFE).toByte())) {
            Log.e(TAG, "Could not set LED group 2 ON")
            device.disconnect(DeviceStatus.ERROR_INTERNAL)
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }
        delay(10)
        val rawS2 = device.requestScan() ?: run {
            Log.e(TAG, "Could not request raw scan with LED group 2")
            device.disconnect(DeviceStatus.ERROR_INTERNAL)
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // Turn LEDs off
        if (!device.setLed((0x00).toByte())) {
            Log.e(TAG, "Could not set LEDs OFF")
            device.disconnect(DeviceStatus.ERROR_INTERNAL)
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // Fill the status byte
        val statusByte = if (ambientLightDetected) (0x10 or 0x01).toByte() else 0x01.toByte()
        // The status byte is 0x11 when ambient light was detected and 0x01 otherwise. IDeviceTypeB
        // interprets it into both the returned CommandStatus and the completion check below.
        val status = IDeviceTypeB.commandStatus(statusByte)
        // When the byte is not judged complete, only the status is returned, with no measurement
        // data. The LEDs have already been switched off by this point.
        if (!IDeviceTypeB.isScanCompleted(statusByte)) return OnDeviceResultListener.DeviceResult(status)

        // Calibration and return
        val result = calibrateData(
            statusByte,
            Pair(rawS1, rawS2),
            temperatureCompensationEnabled,
            Pair(device.fieldTemperature, device.factoryTemperature),
            Pair(tCoeffD50, tCoeffD65),
            Pair(cCoeffD50, cCoeffD65))

        // The map holds a single M2 entry, which matches the only mode that can pass the
        // validation above.
        return OnDeviceResultListener.DeviceResult(status,
            EnumMap<ScanMode, MeasurementData.Pro2>(ScanMode::class.java).apply { putAll(arrayOf(ScanMode.M2 to result)) })
    }

    override suspend fun runFieldCalibrationSuspend(tileString: String): OnDeviceResultListener.DeviceResult {
        return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    override suspend fun invalidateFieldCalibrationSuspend(): OnDeviceResultListener.DeviceResult {
        return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    companion object {
        /**
         * Log tag used by every error message in measureSuspend.
         */
        private const val TAG = "DriverPro2"

        /**
         * Checked in the constructor and named in its error message.
         */
        val requiredType = DeviceType.PRO2

        /**
         * performs temperature compensation (if enabled) & applies calibration coefficients to the
         * raw arrays and returns the resulting measurement data
         *
         * if calibration of either array fails, it will be replaced by ERROR_ARRAY
         */
        private fun calibrateData(status: Byte,
                          wl: Pair<IntArray, IntArray>,
                          temperatureCompensation: Boolean,
                          temperatureCelsius: Pair<Int, Int>,
                          tCoeff: Pair<IDeviceTypeA.TemperatureCoefficients, IDeviceTypeA.TemperatureCoefficients>,
                          cCoeff: Pair<IDeviceTypeA.CalibrationCoefficients, IDeviceTypeA.CalibrationCoefficients>) : MeasurementData.Pro2 {
            // Calibration coefficients are always applied, temperature compensation only when asked.
            val input = if (temperatureCompensation) {
                // The pair is (field temperature, factory temperature), so the scan temperature is
                // first and the reference temperature second.
                applyTemperatureCompensation(wl, temperatureCelsius.first, temperatureCelsius.second, tCoeff)
            } else wl
            val wlOut = applyCalibrationCoefficients(input, cCoeff)
            // The MeasurementData.Pro2 constructor receives the factory temperature before the
            // field temperature, the reverse of the pair's order, followed by the compensation
            // flag.
            return MeasurementData.Pro2(status, wlOut.first, wlOut.second, temperatureCelsius.second, temperatureCelsius.first, temperatureCompensation)
        }

        /**
         * performs temperature compensation on input raw arrays
         *
         * if compensation fails or either temperature is unknown (-32768), the original input arrays will be returned
         */
        internal fun applyTemperatureCompensation(raw: Pair<IntArray, IntArray>,
                                                  tScan: Int,
                                                  tRef: Int,
                                                  tCoeff: Pair<IDeviceTypeA.TemperatureCoefficients, IDeviceTypeA.TemperatureCoefficients>)
                : Pair<IntArray, IntArray> {
            val pair: Pair<IntArray?, IntArray?>
            // If either temperature equals TEMPERATURE_UNKNOWN, both arrays pass through
            // uncompensated.
            if (tScan == IDeviceTypeA.TemperatureCoefficients.TEMPERATURE_UNKNOWN
                || tRef == IDeviceTypeA.TemperatureCoefficients.TEMPERATURE_UNKNOWN) {
                pair = Pair(raw.first, raw.second)
            } else {
                // Each array is compensated with its own coefficient set: the first uses D50_2 and
                // the second uses D65_10, following the order measureSuspend builds the pairs in.
                pair = Pair(tCoeff.first.applyToRaw(raw.first, tScan, tRef),
                    tCoeff.second.applyToRaw(raw.second, tScan, tRef))
            }

            // The fallback applies per array, so one array can come back compensated while the
            // other keeps its raw values.
            return Pair(pair.first ?: raw.first, pair.second ?: raw.second)
        }


        /**
         * applies calibration coefficients to input raw arrays
         * if calibration of either array fails, it will be replaced by ERROR_ARRAY
         */
        internal fun applyCalibrationCoefficients(raw: Pair<IntArray, IntArray>,
                                                    cCoeff: Pair<IDeviceTypeA.CalibrationCoefficients, IDeviceTypeA.CalibrationCoefficients>)
                : Pair<DoubleArray, DoubleArray> {
            // The two arrays are calibrated independently, so one result can be ERROR_ARRAY while
            // the other holds valid data.
            val wlOut = cCoeff.first.applyToRaw(raw.first) ?: IDeviceTypeA.CalibrationCoefficients.ERROR_ARRAY
            val wlOut2 = cCoeff.second.applyToRaw(raw.second) ?: IDeviceTypeA.CalibrationCoefficients.ERROR_ARRAY
            return Pair(wlOut, wlOut2)
        }

        /**
         * Each sample e is mapped to e*5+1410, and the mapped values are averaged with integer
         * division. An empty queue returns 0.
         */
        fun batteryStateLookup(queue: IntNonBlockingQueue) : Int {
            if (queue.size == 0) return 0
            var sum = 0
            queue.toTypedArray().forEach { e ->
                sum += ((e * 5) + 1410)
            }

            val avg = sum / queue.toTypedArray().size
            // The thresholds are strict. For example, samples [80, 82] map to 1810 and 1820,
            // giving an average of 1815, which is above 1813 and so returns 90. An average of
            // exactly 1863 also returns 90, not 100.
            return when {
                avg > 1863 -> 100
                avg > 1813 -> 90
                avg > 1775 -> 80
                avg > 1750 -> 70
                avg > 1725 -> 60
                avg > 1713 -> 50
                avg > 1700 -> 40
                avg > 1688 -> 30
                avg > 1663 -> 20
                avg > 1588 -> 10
                else -> 0
            }
        }
    }
}
