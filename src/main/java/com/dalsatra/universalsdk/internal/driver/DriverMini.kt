/*
 * Adapts an IDeviceTypeA of type MINI to the IDriver interface. It forwards identity and power
 * properties to the device and answers field calibration, temperature compensation, haptic and RGB
 * feedback as unsupported. A measurement runs in a fixed order: check the idle state and power,
 * look up the D50_2 coefficients, validate the modes, take a dark scan with LEDs off, then a lit
 * scan with LEDs on, then switch the LEDs off again. The dark scan only chooses the status byte,
 * while the lit scan is calibrated into MeasurementData.Mini and returned under ScanMode.M2.
 */
package com.dalsatra.universalsdk.internal.driver

import android.util.Log
import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.MeasurementData
import com.dalsatra.universalsdk.OnDeviceResultListener.DeviceResult
import com.dalsatra.universalsdk.ReferenceWhite
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.device.IDeviceTypeA
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB
import kotlinx.coroutines.delay
import java.util.EnumMap

internal class DriverMini(private val device: IDeviceTypeA) : IDriver {
    companion object{
        /**
         * Applies the coefficients to the raw scan. When applyToRaw yields null, ERROR_ARRAY is
         * used instead, so the result still carries the status byte with placeholder data.
         */
        private fun calibrateData(
            status: Byte,
            raw: IntArray,
            coef: IDeviceTypeA.CalibrationCoefficients
        ): MeasurementData.Mini {
            return MeasurementData.Mini(
                status,
                coef.applyToRaw(raw) ?: IDeviceTypeA.CalibrationCoefficients.ERROR_ARRAY
            )
        }

        private val expectedType = DeviceType.MINI
    }

    /**
     * Construction throws IllegalArgumentException unless the device reports MINI; the message
     * template is filled with the driver name and the expected type's fullName.
     */
    init {
        require(device.type == expectedType) {
            String.format(IDriver.MESSAGE_INCORRECT_DEVICE_TYPE,"DriverMini",expectedType.fullName)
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
     * Reuses DriverPro2's lookup on the device's battery queue; with no queue the level is null.
     */
    override val batteryLevel: Int? get() { return DriverPro2.batteryStateLookup(device.batteryQueue ?: return null) }
    /**
     * An unknown level counts as enough power; otherwise the level must be strictly above
     * BATTERY_LEVEL_LOW, so a level equal to it reports low power.
     */
    override val powerState: Boolean get() { return (batteryLevel ?: return true) > IDriver.BATTERY_LEVEL_LOW }
    override val extPowerState get() = device.extPowerState

    /**
     * M2 and D50_2 are the only mode and reference this driver offers; measureSuspend fetches
     * coefficients only for D50_2.
     */
    override val supportedModes = arrayOf(ScanMode.M2)
    override val supportedReferences = arrayOf(ReferenceWhite.D50_2)
    override val scanTemperature: Float? get() = null

    override val referenceTemperature = null
    override val referenceDate = null
    override val scanCount = null

    override val supportsFieldCalibration = false
    override val fieldCalibrationDue = false
    override val fieldCalibrationEnabled = false
    /**
     * The getter always yields NaN and the setter discards any value.
     */
    override var fieldCalibrationMaxDelta
        get() = Double.NaN
        set(_) {}
    override suspend fun setFieldCalibrationSuspend(enabled: Boolean) = DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)

    override val supportsTemperatureCompensation = false
    override val temperatureCompensationEnabled = false
    override suspend fun setTemperatureCompensationSuspend(enabled: Boolean) = DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)

    override val supportsHapticFeedback = false
    override val hapticFeedbackEnabled = false
    override suspend fun setHapticFeedbackSuspend(enabled: Boolean) = DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)

    override val supportsRgbFeedback = false
    override val rgbFeedbackEnabled = false
    override suspend fun setRgbFeedbackSuspend(enabled: Boolean) = DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)

    override suspend fun connectSuspend(
        internalStateChangeListener: OnInternalStateChangeListener
    ) : Boolean {
        // If the device fails to connect, no LED blink happens. After that, the LED test's result
        // is ignored, so the connection reports success even when the blink is refused for state
        // or power.
        if (!device.connect(internalStateChangeListener))
            return false

        ledTestSuspend()
        return true
    }

    override fun disconnect(reason: DeviceStatus) {
        device.disconnect(reason)
    }

    override suspend fun ledTestSuspend(): DeviceResult {
        if (state != DeviceState.IDLE)
            return DeviceResult(CommandStatus.ERROR_NOT_READY)

        if (!powerState)
            return DeviceResult(CommandStatus.ERROR_LOW_POWER)

        // blink LED
        device.setLed(0xFF.toByte())
        // The LED stays fully on for 500 ms. The setLed results here are not checked, unlike in
        // measureSuspend.
        delay(500)
        device.setLed(0)
        return DeviceResult(CommandStatus.SUCCESS)
    }

    override suspend fun measureSuspend(
        modes: Array<ScanMode>
    ) : DeviceResult {
        if (state != DeviceState.IDLE)
            return DeviceResult(CommandStatus.ERROR_NOT_READY)

        if (!powerState)
            return DeviceResult(CommandStatus.ERROR_LOW_POWER)

        // The coefficients are fetched before any LED or scan command, so a missing table fails
        // without touching hardware or disconnecting.
        val coefficients = device.coefficientMap[ReferenceWhite.D50_2] ?: run {
            Log.e("DriverMini","Could not fetch coefficients for D50_2")
            return DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // remove duplicates from modes
        val filteredModes = modes.distinct()

        // After distinct, an input like [M2, M2] becomes [M2], while an empty array is rejected as
        // an invalid argument.
        if (filteredModes.isEmpty())
            return DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)

        // make sure all modes are supported
        for (mode in filteredModes) {
            if (!isModeSupported(mode))
                return DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
        }

        // turn LEDs OFF
        if (!device.setLed(0)) {
            Log.e("DriverMini","Could not set LEDs OFF")
            device.disconnect(DeviceStatus.ERROR_INTERNAL)
            return DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // get raw dark scan
        val dataDark = device.requestScan() ?: run {
            Log.e("DriverMini","Could not request raw scan dark")
            device.disconnect(DeviceStatus.ERROR_INTERNAL)
            return DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // check if we're in the dark
        val ambientLightDetected = IDeviceTypeA.Util.isAmbientLightDetected(dataDark)

        // turn LEDs ON
        if (!device.setLed(0xFF.toByte())) {
            Log.e("DriverMini", "Could not set LEDs ON")
            device.disconnect(DeviceStatus.ERROR_INTERNAL)
            return DeviceResult(CommandStatus.ERROR_INTERNAL)
        }
        // Waits 10 ms after switching the LEDs on before requesting the lit scan.
        delay(10)

        // get raw scan
        val dataLight = device.requestScan() ?: run {
            Log.e("DriverMini","Could not request raw scan with LEDs")
            device.disconnect(DeviceStatus.ERROR_INTERNAL)
            return DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // turn LEDs OFF
        if (!device.setLed(0)) {
            Log.e("DriverMini", "Could not set LEDs OFF")
            device.disconnect(DeviceStatus.ERROR_INTERNAL)
            return DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // Yields 1 when no ambient light was found in the dark scan and 17 when it was.
        // IDeviceTypeB maps this byte to the returned command status and decides whether the scan
        // counts as completed.
        val status : Byte = if (!ambientLightDetected)
            1
        else
            17

        val mini = calibrateData(
            status = status,
            raw = dataLight,
            coef = coefficients
        )

        val result = IDeviceTypeB.commandStatus(status)

        // For an incomplete scan, only the status is returned and the calibrated data is dropped.
        if (!IDeviceTypeB.isScanCompleted(status)) {
            // scan was not successful
            return DeviceResult(result)
        }

        // The map always holds a single M2 entry built from the lit scan.
        val measurementMap = EnumMap<ScanMode, MeasurementData.Mini>(ScanMode::class.java).apply {
            putAll(arrayOf(ScanMode.M2 to mini))
        }

        return DeviceResult(result, measurementMap)
    }

    /**
     * Field calibration is not supported on this device.
     */
    override suspend fun runFieldCalibrationSuspend(tileString: String) =
        DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)

    override suspend fun invalidateFieldCalibrationSuspend() =
        DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
}
