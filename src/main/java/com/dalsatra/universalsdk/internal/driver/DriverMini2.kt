/*
 * Adapts an IDeviceTypeA device of type MINI2 to the IDriver interface. Most properties forward to
 * the device, and the features it lacks report false, NaN or ERROR_NOT_SUPPORTED. A measurement
 * runs in a fixed order: check readiness and power, load the temperature and D50_2/D65_10
 * coefficients, take a dark scan with the LEDs off, take a lit scan after a short delay, switch
 * the LEDs off again, then calibrate the lit scan into one MeasurementData.Mini2. The only mutable
 * driver state is the temperature-compensation flag, which is set to true at construction and read
 * by each measurement.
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
import com.dalsatra.universalsdk.ReferenceWhite.D50_2
import com.dalsatra.universalsdk.ReferenceWhite.D65_10
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.device.IDeviceTypeA
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB
import java.util.Date
import java.util.EnumMap
import kotlinx.coroutines.delay

/**
 * Construction throws IllegalArgumentException unless device.type equals supportedDeviceType; see
 * the init block.
 */
class DriverMini2(val device: IDeviceTypeA) : IDriver {
    /**
     * Backing field for temperatureCompensationEnabled, written only in init and through the
     * private setter.
     */
    private var _temperatureCompensationEnabled: Boolean

    override val permissionGranted: Boolean
        get() = device.permissionGranted

    override val state: DeviceState
        get() = device.state

    override val type: DeviceType
        get() = device.type

    override val note: String
        get() = device.note

    override val serialNumber: String
        get() = device.serialNumber

    override val firmwareVersion: DeviceVersion
        get() = device.firmwareVersion

    override val hardwareVersion: DeviceVersion
        get() = device.hardwareVersion

    override val softwareVersion: DeviceVersion
        get() = device.softwareVersion

    override suspend fun measureSuspend(modes: Array<ScanMode>): OnDeviceResultListener.DeviceResult {
        // Readiness is checked before power, so a device that is not IDLE reports ERROR_NOT_READY
        // even when its battery is low.
        if (state != DeviceState.IDLE) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_READY)
        if (!powerState) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_LOW_POWER)

        //get all coefficients
        val tempCoeff = IDeviceTypeA.TemperatureCoefficients.forDevice(device, D50_2)
        // A missing coefficient set returns ERROR_INTERNAL before any hardware command is sent,
        // and the device stays connected.
        val coeffD50 = device.coefficientMap[D50_2] ?: run {
            Log.e(TAG, "Could not fetch coefficients for D50_2")
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }
        val coeffD65 = device.coefficientMap[D65_10] ?: run {
            Log.e(TAG, "Could not fetch coefficients for D65_10")
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        //Sanity Checks
        when {
            // distinct().count() < 1 holds only for an empty array; duplicate modes pass this
            // check.
            modes.distinct().count() < 1 -> return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)
            modes.any { !isModeSupported(it) } -> return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)

            //turn off LEDs
            !device.setLed(0x00) -> {
                Log.e(TAG, "Could not set LEDs OFF")
                // Unlike the coefficient lookups above, a failed device command disconnects with
                // DeviceStatus.ERROR_INTERNAL before the result is returned.
                device.disconnect(DeviceStatus.ERROR_INTERNAL)
                return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
            }
        }

        //capture dark scan
        val rawDark = device.requestScan() ?: run {
            // The dark scan feeds only the ambient-light test; it is not subtracted from the lit
            // scan.
            Log.e(TAG, "Could not request raw scan dark")
            device.disconnect(DeviceStatus.ERROR_INTERNAL)
            return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        //sanity check ambient light
        val ambientFlag = IDeviceTypeA.Util.isAmbientLightDetected(rawDark)

        // scanStatus is 0x01 normally and 0x11 when the dark scan showed ambient light; the same
        // byte gives the returned status and decides whether data is returned at all.
        val (scanRaw, scanStatus) = when {
            //turn LEDs on
            !device.setLed(0xFF.toByte()) -> {
                Log.e(TAG, "Could not set LEDs ON")
                device.disconnect(DeviceStatus.ERROR_INTERNAL)
                return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
            }

            else -> {
                // Waits MINI2_LED_TO_SCAN_DELAY_MS (10 ms) between switching the LEDs on and
                // requesting the lit scan.
                delay(MINI2_LED_TO_SCAN_DELAY_MS)

                //capture LED scan
                val rawLed = device.requestScan() ?: run {
                    Log.e(TAG, "Could not request raw scan with LEDs")
                    device.disconnect(DeviceStatus.ERROR_INTERNAL)
                    return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
                }
                //turn off LEDs
                if (!device.setLed(0x00)) {
                    // The LEDs are switched off after every successful lit scan; if that command
                    // fails, the scan already taken is discarded and the device disconnects.
                    Log.e(TAG, "Could not set LEDs OFF")
                    device.disconnect(DeviceStatus.ERROR_INTERNAL)
                    return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_INTERNAL)
                }

                // Scan status, with a different value when ambient light was detected
                rawLed to (if (ambientFlag) 0x11 else 0x01).toByte()
            }
        }

        // The status byte built above goes through the same IDeviceTypeB helpers, which decide the
        // returned status and whether a scan counts as completed.
        val status = IDeviceTypeB.commandStatus(scanStatus)
        // The pair order is (field, factory); calibrateData reads first as the scan temperature
        // and second as the reference temperature.
        val temps = device.fieldTemperature to device.factoryTemperature

        return if (IDeviceTypeB.isScanCompleted(scanStatus)) {
            val data = calibrateData(
                scanStatus = scanStatus,
                raw = scanRaw,
                temperatureCompensationEnabled = temperatureCompensationEnabled,
                temperatures = temps,
                tempCoeff = tempCoeff,
                coeffs = coeffD50 to coeffD65,
            )

            // Only M2 data is returned; `modes` is used for validation only.
            val map = EnumMap<ScanMode, IMeasurementData>(ScanMode::class.java)
            map.putAll(arrayOf(ScanMode.M2 to data))

            // The map holds exactly one entry, keyed M2, whatever modes were passed in.
            OnDeviceResultListener.DeviceResult(status, map)
        } else {
            OnDeviceResultListener.DeviceResult(status)
        }
    }

    /**
     * A missing battery reading counts as powered. Otherwise the level must exceed 5, so a level
     * of exactly 5 gives false and blocks both measureSuspend and ledTestSuspend with
     * ERROR_LOW_POWER.
     */
    override val powerState: Boolean
        get() = batteryLevel?.let { it > MINI2_POWER_STATE_THRESHOLD } ?: true

    override val batteryLevel: Int?
        get() = device.batteryQueue?.let {
            // The battery queue value is converted through DriverPro2's lookup, so both drivers
            // share one conversion.
            DriverPro2.batteryStateLookup(it)
        }

    override val extPowerState: Boolean
        get() = device.extPowerState

    override val supportedModes: Array<ScanMode> = arrayOf(ScanMode.M2)

    override val supportsTemperatureCompensation = true

    override var temperatureCompensationEnabled: Boolean
        get() = _temperatureCompensationEnabled
        private set(value) {
            _temperatureCompensationEnabled = value
        }

    override suspend fun setTemperatureCompensationSuspend(enabled: Boolean): OnDeviceResultListener.DeviceResult {
        // Only the local flag changes; nothing is sent to the device, and the call always returns
        // SUCCESS.
        temperatureCompensationEnabled = enabled
        return OnDeviceResultListener.DeviceResult(CommandStatus.SUCCESS)
    }

    override val supportsHapticFeedback: Boolean
        get() = false

    override val hapticFeedbackEnabled: Boolean
        get() = false

    override suspend fun setHapticFeedbackSuspend(enabled: Boolean): OnDeviceResultListener.DeviceResult {
        return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    override val supportsRgbFeedback: Boolean
        get() = false

    override val rgbFeedbackEnabled: Boolean
        get() = false

    override suspend fun setRgbFeedbackSuspend(enabled: Boolean): OnDeviceResultListener.DeviceResult {
        return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    override val supportedReferences = arrayOf(D50_2, D65_10)

    override val supportsFieldCalibration: Boolean
        get() = false

    override val fieldCalibrationDue: Boolean
        get() = false

    /**
     * Writes are ignored and reads always give NaN.
     */
    override var fieldCalibrationMaxDelta: Double
        get() = Double.NaN
        set(value) {}

    override val fieldCalibrationEnabled: Boolean
        get() = false

    override suspend fun setFieldCalibrationSuspend(enabled: Boolean): OnDeviceResultListener.DeviceResult {
        return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    override suspend fun invalidateFieldCalibrationSuspend(): OnDeviceResultListener.DeviceResult {
        return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    override suspend fun runFieldCalibrationSuspend(tileString: String): OnDeviceResultListener.DeviceResult {
        return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    /**
     * Reads the device's field temperature on every access; it is the same value measureSuspend
     * passes as the scan temperature.
     */
    override val scanTemperature: Float
        get() = device.fieldTemperature.toFloat()

    override val referenceTemperature: Float
        get() = device.factoryTemperature.toFloat()

    override val referenceDate: Date?
        get() = null

    override val scanCount: Int?
        get() = null

    override suspend fun connectSuspend(listener: OnInternalStateChangeListener): Boolean {
        if (!device.connect(listener))
            return false
        // The LED test's result is ignored, so connecting succeeds whenever device.connect does,
        // even if the test returns ERROR_NOT_READY or ERROR_LOW_POWER.
        ledTestSuspend()
        return true
    }

    override fun disconnect(status: DeviceStatus) = device.disconnect(status)

    override suspend fun ledTestSuspend(): OnDeviceResultListener.DeviceResult {
        if (state != DeviceState.IDLE) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_NOT_READY)
        if (!powerState) return OnDeviceResultListener.DeviceResult(CommandStatus.ERROR_LOW_POWER)

        // Lights the LEDs for MINI2_LED_TEST_ON_MS (500 ms); the return values of setLed do not
        // affect the SUCCESS result.
        device.setLed(0xFF.toByte())
        delay(MINI2_LED_TEST_ON_MS)
        device.setLed(0x00)
        return OnDeviceResultListener.DeviceResult(CommandStatus.SUCCESS)
    }

    init {
        val deviceType = device.type
        // Compensation starts enabled for every accepted device.
        if (deviceType == supportedDeviceType) {
            _temperatureCompensationEnabled = true
        } else {
            // The message is built from IDriver.MESSAGE_INCORRECT_DEVICE_TYPE with this driver's
            // TAG and the full name of MINI2.
            throw IllegalArgumentException(
                String.format(
                    IDriver.MESSAGE_INCORRECT_DEVICE_TYPE,
                    TAG,
                    supportedDeviceType.fullName,
                )
            )
        }
    }

    companion object {
        private const val TAG = "DriverMini2"

        val supportedDeviceType: DeviceType = DeviceType.MINI2

        private const val MINI2_LED_TO_SCAN_DELAY_MS = 10L
        private const val MINI2_LED_TEST_ON_MS = 500L
        private const val MINI2_POWER_STATE_THRESHOLD = 5

        private fun calibrateData(
            scanStatus: Byte,
            raw: IntArray,
            temperatureCompensationEnabled: Boolean,
            temperatures: Pair<Int, Int>,
            tempCoeff: IDeviceTypeA.TemperatureCoefficients,
            coeffs: Pair<IDeviceTypeA.CalibrationCoefficients, IDeviceTypeA.CalibrationCoefficients>,
        ): MeasurementData.Mini2 {

            // compensation is skipped when either temperature holds the -32768 sentinel
            val rawTc = if (temperatureCompensationEnabled &&
                temperatures.first != IDeviceTypeA.TemperatureCoefficients.TEMPERATURE_UNKNOWN &&
                temperatures.second != IDeviceTypeA.TemperatureCoefficients.TEMPERATURE_UNKNOWN
            ) {
                // If applyToRaw returns null, the elvis below falls back to the uncompensated raw
                // array.
                tempCoeff.applyToRaw(raw, temperatures.first, temperatures.second)
            } else {
                null
            } ?: raw

            // Both reference whites are calibrated from the same input array; a null result
            // becomes ERROR_ARRAY instead of failing the measurement.
            val d50 = coeffs.first.applyToRaw(rawTc) ?: IDeviceTypeA.CalibrationCoefficients.ERROR_ARRAY
            val d65 = coeffs.second.applyToRaw(rawTc) ?: IDeviceTypeA.CalibrationCoefficients.ERROR_ARRAY

            // tCompEnabled uses an identity check, so it is true only when compensation was
            // requested and produced a different array. For example, a field temperature of
            // TEMPERATURE_UNKNOWN gives false even with the flag on, because rawTc is then raw
            // itself.
            return MeasurementData.Mini2(
                status = scanStatus,
                scanDataA = d50,
                scanDataB = d65,
                tRefInteger = temperatures.second,
                tScanInteger = temperatures.first,
                tCompEnabled = temperatureCompensationEnabled && rawTc !== raw,
            )
        }
    }
}
