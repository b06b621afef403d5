/*
 * Drives a QC colour-measuring device over IDeviceTypeA, turning two raw three-value scans (one
 * per LED group) into calibrated MeasurementData.QC results. Public calls first check idle state
 * and power, then fetch the D50_2 and D65_10 coefficients, check ambient light, take the two
 * LED-group scans and pass them through calibrateData. Field calibration measures a reference tile
 * described by a JSON string and derives per-channel gains from it. The gains are stored as a
 * CalibrationRecord in shared preferences under a key built from the device serial. connectSuspend
 * loads that record, and later measurements apply it while field calibration is enabled.
 */
package com.dalsatra.universalsdk.internal.driver

import android.content.Context
import android.util.Log

import androidx.annotation.Size

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.CommandStatus.ERROR_AMBIENT_LIGHT
import com.dalsatra.universalsdk.CommandStatus.ERROR_INTERNAL
import com.dalsatra.universalsdk.CommandStatus.ERROR_INVALID_ARGUMENT
import com.dalsatra.universalsdk.CommandStatus.ERROR_LOW_POWER
import com.dalsatra.universalsdk.CommandStatus.ERROR_NOT_READY
import com.dalsatra.universalsdk.CommandStatus.ERROR_NOT_SUPPORTED
import com.dalsatra.universalsdk.CommandStatus.ERROR_SCAN_DELTA
import com.dalsatra.universalsdk.CommandStatus.SUCCESS
import com.dalsatra.universalsdk.CommandStatus.WARNING_TEMPERATURE
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceState.IDLE
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.DeviceType.QC
import com.dalsatra.universalsdk.DeviceVersion
import com.dalsatra.universalsdk.MeasurementData
import com.dalsatra.universalsdk.OnDeviceResultListener.DeviceResult
import com.dalsatra.universalsdk.ReferenceWhite.D50_2
import com.dalsatra.universalsdk.ReferenceWhite.D65_10
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.ScanMode.M2
import com.dalsatra.universalsdk.internal.AccessUtils
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.device.IDeviceTypeA
import com.dalsatra.universalsdk.internal.device.IDeviceTypeA.CalibrationCoefficients
import com.dalsatra.universalsdk.internal.device.IDeviceTypeA.TemperatureCoefficients
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB

import java.util.Date
import java.util.EnumMap
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

import kotlinx.coroutines.delay

/**
 * Wraps a single IDeviceTypeA, and most read-only properties forward straight to it; the mutable
 * state is the loaded calibration record and the two enable flags.
 */
internal class DriverQC(
    private val device: IDeviceTypeA
) : IDriver {
    companion object {
        private const val TAG = "DriverQC"
        /**
         * Name of the private shared-preferences file that holds one calibration record per device
         * serial.
         */
        private const val QC_PREFERENCES = "com.dalsatra.universalsdk.qcpreferences"
        private val qcType = QC

        /**
         * Fixed order: optional temperature compensation, then optional field gains, then the
         * reference coefficients. Every pair in and out holds channel 1 (LED group 1, D50_2
         * coefficients) first and channel 2 (LED group 2, D65_10 coefficients) second. The flags
         * are passed in rather than read from the driver, so field calibration can call this with
         * gains off and compensation forced on.
         */
        private fun calibrateData(
            deviceStatus: Byte,
            rawPair: Pair<IntArray, IntArray>,
            fieldCal: Boolean,
            fieldCalRecord: CalibrationRecord,
            tempAdj: Boolean,
            temperaturePair: Pair<Int, Int>,
            tempCoeffPair: Pair<TemperatureCoefficients, TemperatureCoefficients>,
            calCoeffPair: Pair<CalibrationCoefficients, CalibrationCoefficients>
        ): MeasurementData.QC {
            // Apply temperature compensation first and field calibration second
            val calDataPair = if (tempAdj) {
                DriverPro2.applyTemperatureCompensation(rawPair, temperaturePair.first, temperaturePair.second, tempCoeffPair)
            } else rawPair

            val calDataPair2 = if (fieldCal) {
                fieldCalRecord.applyGain(calDataPair)
            } else calDataPair

            val adjDataPair = DriverPro2.applyCalibrationCoefficients(calDataPair2, calCoeffPair)
            return MeasurementData.QC(deviceStatus,
                adjDataPair.first, adjDataPair.second,
                temperaturePair.second,
                temperaturePair.first,
                tempAdj, fieldCal
            )
        }
    }

    /**
     * Constructing the driver for a non-QC device throws IllegalArgumentException with the
     * formatted message.
     */
    init {
        // Check for device type compatibility
        require(device.type == qcType) {
            String.format(IDriver.MESSAGE_INCORRECT_DEVICE_TYPE, TAG, qcType.fullName)
        }
    }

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

    /**
     * Null when the device has reported no battery data; otherwise it is the lookup result shared
     * with DriverPro2.
     */
    override val batteryLevel: Int?
        get() = device.batteryQueue?.let { DriverPro2.batteryStateLookup(it) }

    /**
     * A null battery level counts as 0, so with no battery data only external power can make this
     * true.
     */
    override val powerState: Boolean
        get() = (batteryLevel ?: 0) > IDriver.BATTERY_LEVEL_LOW || extPowerState

    override val extPowerState: Boolean
        get() = device.extPowerState

    override val scanTemperature: Float
        get() = device.fieldTemperature.toFloat()

    override val referenceTemperature: Float
        get() = device.factoryTemperature.toFloat()

    /**
     * With no loaded record this gives the date for time 0, because the fallback record's time is
     * 0.
     */
    override val referenceDate: Date
        get() = calibrationRecord.toDate()

    /**
     * QC devices report no scan count.
     */
    override val scanCount: Int?
        get() = null

    override val supportsFieldCalibration: Boolean = true

    /**
     * Due when the record is older than 12 hours, dated in the future, or flagged for temperature.
     * A default record (time 0, tempWarning true) is always due, so a device with no saved
     * calibration reports due.
     */
    override val fieldCalibrationDue: Boolean
        get() = calibrationRecord.let {
            it.isExpired() || it.tempWarning
        }

    /**
     * Upper bound on the tile delta E in runFieldCalibrationSuspend; a larger delta for either
     * reference white aborts with ERROR_SCAN_DELTA.
     */
    override var fieldCalibrationMaxDelta = 5.0
    private var loadedCalibrationRecord: CalibrationRecord? = null
    /**
     * Without a loaded record each read builds a new default record with unit gains, so changes
     * made to that result are not kept.
     */
    val calibrationRecord: CalibrationRecord get() = loadedCalibrationRecord ?: CalibrationRecord()

    /**
     * Both flags only change through their set...Suspend methods and are read when measureSuspend
     * calls calibrateData; neither is saved.
     */
    override var fieldCalibrationEnabled = true
        private set
    override val supportsTemperatureCompensation = true
    override var temperatureCompensationEnabled = true
        private set

    override val supportsHapticFeedback: Boolean
        get() = false
    override val hapticFeedbackEnabled: Boolean
        get() = false

    override val supportsRgbFeedback: Boolean
        get() = false
    override val rgbFeedbackEnabled: Boolean
        get() = false

    /**
     * Only M2 is listed, so every measurement result map holds a single M2 entry.
     */
    override val supportedModes = arrayOf(M2)
    override val supportedReferences = arrayOf(D50_2, D65_10)

    /**
     * Takes a dark scan with all LEDs off. A failed LED command or scan disconnects the device
     * with an internal error. Detected light returns ERROR_AMBIENT_LIGHT without disconnecting, so
     * each caller decides whether that is fatal.
     */
    internal suspend fun checkAmbientLight(): CommandStatus {
        if (!device.setLed(0x00.toByte())) {
            // Could not set LEDs OFF
            Log.e(TAG, "Could not set LEDs OFF")
            device.disconnect(DeviceStatus.ERROR_INTERNAL)
            return ERROR_INTERNAL
        }
        val scanDark = device.requestScan() // Get LEDs OFF array
        if (scanDark == null) {
            // Could not request scan
            Log.e(TAG, "Could not request raw scan dark")
            device.disconnect(DeviceStatus.ERROR_INTERNAL)
            return ERROR_INTERNAL
        }
        // Ambient light detected?
        if (IDeviceTypeA.Util.isAmbientLightDetected(scanDark)) {
            // The LEDs stay off here, so no cleanup is needed before returning.
            return ERROR_AMBIENT_LIGHT
        }
        return SUCCESS
    }
    /**
     * Scans once with each LED group lit and turns the LEDs off at the end. Any failed step
     * disconnects the device and returns null, which callers turn into ERROR_INTERNAL. The LEDs
     * may still be on after a failure.
     */
    internal suspend fun scanRawWithLedGroups(): Pair<IntArray, IntArray>? {
        if (!device.setLed(0xFF.toByte())) {
            // Could not set LED group 1 ON
            Log.e(TAG, "Could not set LED group 1 ON")
            device.disconnect(DeviceStatus.ERROR_INTERNAL)
            return null
        }
        // Waits 10 ms after switching the LEDs and before each scan.
        delay(10)
        val rawCh1 = device.requestScan() // Get LED group 1 array
        if (rawCh1 == null) {
            // Could not request scan
            Log.e(TAG, "Could not request raw scan with LED group 1")
            device.disconnect(DeviceStatus.ERROR_INTERNAL)
            return null
        }
        if (!device.setLed(0xFE.toByte())) {
            // Could not set LED group 2 ON
            Log.e(TAG, "Could not set LED group 2 ON")
            device.disconnect(DeviceStatus.ERROR_INTERNAL)
            return null
        }
        delay(10)
        val rawCh2 = device.requestScan() // Get LED group 2 array
        if (rawCh2 == null) {
            // Could not request scan
            Log.e(TAG, "Could not request raw scan with LED group 2")
            device.disconnect(DeviceStatus.ERROR_INTERNAL)
            return null
        }
        if (!device.setLed(0x00.toByte())) {
            // Could not set LEDs OFF
            Log.e(TAG, "Could not set LEDs OFF")
            device.disconnect(DeviceStatus.ERROR_INTERNAL)
            return null
        }
        // The group 1 array goes first in the pair, matching the channel 1 / D50_2 position used
        // in calibrateData and ReferenceTile.rawPair.
        return Pair(rawCh1, rawCh2)
    }

    /**
     * The stored record is loaded only after a successful connect, and each connect reloads it, so
     * a record saved by another driver instance for the same serial is picked up.
     */
    override suspend fun connectSuspend(listener: OnInternalStateChangeListener): Boolean {
        if (!device.connect(listener)) {
            return false
        }
        loadedCalibrationRecord = CalibrationRecord.loadForDevice(device)
        // The LED test result is ignored; the connect succeeds even if the test returns an error
        // status.
        ledTestSuspend()
        return true
    }

    override fun disconnect(status: DeviceStatus) {
        device.disconnect(status)
    }

    /**
     * Lights group 1, then group 2, for 250 ms each, then turns all LEDs off. Returns early
     * without touching the LEDs if the device is busy or underpowered.
     */
    override suspend fun ledTestSuspend(): DeviceResult {
        if (state != IDLE) {
            return DeviceResult(ERROR_NOT_READY)
        } else if (!powerState) {
            return DeviceResult(ERROR_LOW_POWER)
        }
        // The setLed results are not checked here, unlike in the scan helpers.
        device.setLed(0xFF.toByte())
        delay(250)
        device.setLed(0xFE.toByte())
        delay(250)
        device.setLed(0x00.toByte())
        return DeviceResult(SUCCESS)
    }

    override suspend fun setFieldCalibrationSuspend(enabled: Boolean): DeviceResult {
        fieldCalibrationEnabled = enabled
        return DeviceResult(SUCCESS)
    }

    override suspend fun setTemperatureCompensationSuspend(enabled: Boolean): DeviceResult {
        temperatureCompensationEnabled = enabled
        return DeviceResult(SUCCESS)
    }

    override suspend fun setHapticFeedbackSuspend(enabled: Boolean): DeviceResult {
        // No haptic feedback on QC devices
        return DeviceResult(ERROR_NOT_SUPPORTED)
    }

    override suspend fun setRgbFeedbackSuspend(enabled: Boolean): DeviceResult {
        // No RGB feedback on QC devices
        return DeviceResult(ERROR_NOT_SUPPORTED)
    }

    /**
     * Checks run in order: not idle, low power, an empty mode array, then any mode that fails
     * isModeSupported. The first failing check sets the returned status. Ambient light does not
     * abort here; it is folded into the device status byte instead.
     */
    override suspend fun measureSuspend(modes: Array<ScanMode>): DeviceResult {
        var status = when {
            state != IDLE -> ERROR_NOT_READY
            !powerState -> ERROR_LOW_POWER
            modes.distinct().isEmpty() -> ERROR_INVALID_ARGUMENT
            !modes.distinct().all { isModeSupported(it) } -> ERROR_NOT_SUPPORTED
            else -> SUCCESS
        }
        if (status != SUCCESS) {
            return DeviceResult(status)
        }
        // Fetch temperature coefficients
        val tcfsD50 = TemperatureCoefficients.forDevice(device, D50_2)
        // The temperature coefficients are fetched even when compensation is disabled, since
        // calibrateData takes them unconditionally.
        val tcfsD65 = TemperatureCoefficients.forDevice(device, D65_10)
        // The coefficient map must hold both reference whites; a missing entry fails the whole
        // measurement before any LED or scan command is sent.
        val mcfsD50 = device.coefficientMap[D50_2]
        val mcfsD65 = device.coefficientMap[D65_10]
        when {
            mcfsD50 == null -> {
                // Could not fetch or calculate coefficients
                Log.e(TAG, "Could not fetch coefficients for D50_2")
                return DeviceResult(ERROR_INTERNAL)
            }
            mcfsD65 == null -> {
                // Could not fetch or calculate coefficients
                Log.e(TAG, "Could not fetch coefficients for D65_10")
                return DeviceResult(ERROR_INTERNAL)
            }
        }

        // Check for ambient light
        val checkLightStatus = checkAmbientLight()
        // Only ambient light is let through; any other non-success has already disconnected the
        // device inside checkAmbientLight.
        if (checkLightStatus != SUCCESS &&
            checkLightStatus != ERROR_AMBIENT_LIGHT) {
            return DeviceResult(checkLightStatus)
        }

        // Fetch raw arrays
        val rawArrPair = scanRawWithLedGroups()
        if (rawArrPair == null) {
            // Could not fetch raw array with one or more LEDs group
            return DeviceResult(ERROR_INTERNAL)
        }

        // The status byte is built here rather than read from the device; the ambient-light case
        // selects 0x11 and the normal case 0x01. IDeviceTypeB then derives both the reported
        // status and the completion test from that byte.
        val deviceStatus =
            if (checkLightStatus == ERROR_AMBIENT_LIGHT) 0x11.toByte()
            else 0x01.toByte()
        status = IDeviceTypeB.commandStatus(deviceStatus)

        if (!IDeviceTypeB.isScanCompleted(deviceStatus)) {
            // Device did not complete scan; return status
            return DeviceResult(status)
        }

        // Uses the driver's current flags and calibration record. The first temperature in the
        // pair is the live field temperature and the second is the factory temperature.
        val qcData = calibrateData(
            deviceStatus, rawArrPair,
            fieldCalibrationEnabled,
            calibrationRecord,
            temperatureCompensationEnabled,
            Pair(device.fieldTemperature, device.factoryTemperature),
            Pair(tcfsD50, tcfsD65),
            Pair(mcfsD50, mcfsD65)
        )
        // EnumMap keyed by ScanMode, so the result map iterates in enum order.
        val resultMap = EnumMap<ScanMode, MeasurementData.QC>(ScanMode::class.java)
        resultMap.putAll(arrayOf(
            M2 to qcData
        ))
        return DeviceResult(status, resultMap)
    }
    /**
     * Field calibration always uses M2 and checks state, power and coefficients the same way
     * measureSuspend does. It then requires a tile string that parses and whose serial matches
     * this device. Unlike measureSuspend, ambient light aborts the run. On success a new gain
     * record replaces the stored one.
     */
    override suspend fun runFieldCalibrationSuspend(tileString: String): DeviceResult {
        val modes = arrayOf(M2)
        val status = when {
            state != IDLE -> ERROR_NOT_READY
            !powerState -> ERROR_LOW_POWER
            modes.distinct().isEmpty() -> ERROR_INVALID_ARGUMENT
            !modes.distinct().all { isModeSupported(it) } -> ERROR_NOT_SUPPORTED
            else -> SUCCESS
        }
        if (status != SUCCESS) {
            return DeviceResult(status)
        }
        // Fetch temperature coefficients
        val tcfsD50 = TemperatureCoefficients.forDevice(device, D50_2)
        val tcfsD65 = TemperatureCoefficients.forDevice(device, D65_10)
        val mcfsD50 = device.coefficientMap[D50_2]
        val mcfsD65 = device.coefficientMap[D65_10]
        when {
            mcfsD50 == null -> {
                // Could not fetch or calculate coefficients
                Log.e(TAG, "Could not fetch coefficients for D50_2")
                return DeviceResult(ERROR_INTERNAL)
            }
            mcfsD65 == null -> {
                // Could not fetch or calculate coefficients
                Log.e(TAG, "Could not fetch coefficients for D65_10")
                return DeviceResult(ERROR_INTERNAL)
            }
        }

        // isTileStringValid returns null for unparseable JSON; comparing with true makes both null
        // and false fail.
        if (isTileStringValid(tileString) != true) {
            return DeviceResult(ERROR_INVALID_ARGUMENT)
        }

        // Check for ambient light
        val checkLightStatus = checkAmbientLight()
        // Any non-success, including ERROR_AMBIENT_LIGHT, ends the calibration.
        if (checkLightStatus != SUCCESS) {
            return DeviceResult(checkLightStatus)
        }

        val rawArrPair = scanRawWithLedGroups()
        if (rawArrPair == null) {
            // Could not fetch raw array with one or more LEDs group
            return DeviceResult(ERROR_INTERNAL)
        }

        // A fixed status byte is used because ambient light has already been ruled out.
        val deviceStatus = 0x01.toByte()

        val fieldTemperature = device.fieldTemperature
        val factoryTemperature = device.factoryTemperature
        val tcDevFactoryTemp = Pair(device.fieldTemperature, device.factoryTemperature)
        // Temperature-compensated raw values without gains or coefficients; these form the
        // divisors of the new gains.
        val measuredAdj = DriverPro2.applyTemperatureCompensation(
            rawArrPair, fieldTemperature,
            factoryTemperature, Pair(tcfsD50, tcfsD65))
        // Field gains are switched off and compensation forced on, so any old record does not
        // affect the comparison and the new gains.
        val measuredData = calibrateData(
            deviceStatus, rawArrPair,
            false,
            CalibrationRecord(),
            true,
            tcDevFactoryTemp,
            Pair(tcfsD50, tcfsD65),
            Pair(mcfsD50, mcfsD65)
        )

        val resultMap = EnumMap<ScanMode, MeasurementData.QC>(ScanMode::class.java)
        resultMap.putAll(arrayOf(
            M2 to measuredData
        ))

        // Parse the reference tile record
        val tileRecord = ReferenceTile.fromJson(tileString)
            ?: return DeviceResult(ERROR_INVALID_ARGUMENT, resultMap)

        // Apply temperature compensation to the tile record
        val tileAdj = DriverPro2.applyTemperatureCompensation(
            tileRecord.rawPair, tileRecord.scanTemp,
            factoryTemperature, Pair(tcfsD50, tcfsD65))
        // The tile values are compensated from the tile's own recorded scan temperature to the
        // device's factory temperature, so both sides are brought to the same reference before
        // comparison.
        val tileData = calibrateData(
            deviceStatus, tileRecord.rawPair,
            false,
            CalibrationRecord(),
            true,
            Pair(tileRecord.scanTemp, factoryTemperature),
            Pair(tcfsD50, tcfsD65),
            Pair(mcfsD50, mcfsD65)
        )
        // Compares in supportedReferences order (D50_2, then D65_10). Each pass overwrites the
        // stored tile delta, so after a full pass the result carries the D65_10 delta.
        for (space in supportedReferences) {
            val tileColor = tileData.toColorData(space)
            val measuredColor = measuredData.toColorData(space)
            // Becomes NaN if either colour conversion returns null; NaN is never greater than the
            // threshold, so that pass does not stop the loop.
            val measuredDelta = measuredColor?.let { tileColor?.compareTo(it) } ?: Double.NaN

            // Update deltaE before comparing against thresholds
            resultMap[M2]?.setTileDelta(measuredDelta)

            // Example: with the default maximum 5.0, a delta of 6.2 under D50_2 returns
            // ERROR_SCAN_DELTA before D65_10 is checked, and nothing is saved.
            if (measuredDelta > fieldCalibrationMaxDelta) {
                Log.e(TAG, "Tile measurement dE threshold exceeded (${space.name}: $measuredDelta)")
                return DeviceResult(ERROR_SCAN_DELTA, resultMap)
            }
        }

        // New record stamped with the current time and the live temperature; it stays due until 12
        // hours pass or the temperature flag is set.
        val fieldCalRecord = CalibrationRecord().apply {
            time = System.currentTimeMillis()
            scanTemp = device.fieldTemperature
            // When set, this flag makes the record count as due at once and turns the result into
            // WARNING_TEMPERATURE.
            tempWarning = TemperatureCoefficients.isTemperatureOutOfRange(device.fieldTemperature, device.factoryTemperature)
            // Each gain is the tile value over the measured value for that channel element.
            // Example: tile 1050 over measured 1000 gives 1.05. A zero divisor gives an infinite
            // or NaN gain, which applyGain later maps to 0.
            for (i in gainCh1.indices) {
                val ch1Dividend = tileAdj.first[i]
                val ch1Divisor = measuredAdj.first[i]
                gainCh1[i] = ch1Dividend.toDouble() / ch1Divisor
                val ch2Dividend = tileAdj.second[i]
                val ch2Divisor = measuredAdj.second[i]
                gainCh2[i] = ch2Dividend.toDouble() / ch2Divisor
            }
        }
        // The new record becomes the loaded one only if it was saved. The measured result map is
        // returned in every case, including the save failure.
        return if (fieldCalRecord.saveForDevice(device)) {
            loadedCalibrationRecord = fieldCalRecord
            val resultStatus =
                if (fieldCalRecord.tempWarning) WARNING_TEMPERATURE
                else SUCCESS
            return DeviceResult(resultStatus, resultMap)
        } else {
            // Could not write the field calibration record to storage
            DeviceResult(ERROR_INTERNAL, resultMap)
        }
    }
    /**
     * Marks the loaded record as expired by setting its time to 0, which also makes the
     * referenceDate the time-0 date. With no loaded record nothing changes and SUCCESS is
     * returned. The gains and temperature flag are kept.
     */
    override suspend fun invalidateFieldCalibrationSuspend(): DeviceResult {
        val status =
            loadedCalibrationRecord?.run {
                // Time 0 makes isExpired true at any later clock time, so fieldCalibrationDue
                // turns true.
                time = 0L
                if (saveForDevice(device)) {
                    loadedCalibrationRecord = this
                    return@run if (tempWarning) WARNING_TEMPERATURE else SUCCESS
                }
                ERROR_INTERNAL
            } ?: SUCCESS
        return DeviceResult(status)
    }
    /**
     * Null when the string is not valid JSON, false when the tile's serial differs from the device
     * serial, and true only on an exact match.
     */
    override fun isTileStringValid(tileString: String) =
        ReferenceTile.fromJson(tileString)?.run { device.serialNumber.contentEquals(serial) }
    /**
     * Gson-serialised field calibration state: a timestamp, the scan temperature, a temperature
     * flag and three gains for each LED channel. The defaults are unit gains with time 0 and the
     * flag set, so a fresh instance is neutral but due.
     */
    class CalibrationRecord {
        companion object {
            /**
             * Returns null when no key can be built, when nothing is stored, or when the stored
             * JSON has bad syntax. A missing Gson class is rethrown as a RuntimeException.
             */
            fun loadForDevice(device: IDeviceTypeA): CalibrationRecord? {
                val sharedPreferences = device.context.getSharedPreferences(QC_PREFERENCES, Context.MODE_PRIVATE)
                // Key is the MD5 of the serial plus a fixed suffix, shared with saveForDevice, so
                // load and save address the same entry.
                val prefCalKey = (AccessUtils.md5(device.serialNumber) ?: return null) + "_field_cal"
                val recordJsonString = sharedPreferences.getString(prefCalKey, null) ?: return null
                return try {
                    Gson().fromJson(recordJsonString, CalibrationRecord::class.java)
                } catch (e: JsonSyntaxException) {
                    Log.w(TAG, "Calibration record syntax error")
                    null
                } catch (e: NoClassDefFoundError) {
                    throw RuntimeException("Unable to resolve Gson dependency. Make sure to declare this dependency in the app level build.gradle file")
                }
            }
        }
        /**
         * Milliseconds since the epoch; 0 means never calibrated or invalidated.
         */
        @SerializedName("time") var time = 0L
        @SerializedName("scanTemp") var scanTemp = 0
        /**
         * Defaults to true so a record without this field counts as due.
         */
        @SerializedName("tempWarning") var tempWarning = true
        @SerializedName("gainCh1") var gainCh1 = DoubleArray(3) { 1.0 }
        @SerializedName("gainCh2") var gainCh2 = DoubleArray(3) { 1.0 }
        /**
         * Returns false only when no key can be built. The write goes through apply(), which
         * returns before the data reaches disk, so true does not confirm that the write finished.
         */
        fun saveForDevice(device: IDeviceTypeA): Boolean {
            val sharedPreferences = device.context.getSharedPreferences(QC_PREFERENCES, Context.MODE_PRIVATE)
            val prefCalKey = (AccessUtils.md5(device.serialNumber) ?: return false) + "_field_cal"
            val jsonString = try {
                Gson().toJson(this)
            } catch (e: NoClassDefFoundError) {
                throw RuntimeException("Unable to resolve Gson dependency. Make sure to declare this dependency in the app level build.gradle file")
            }
            sharedPreferences.edit().putString(prefCalKey, jsonString).apply()
            return true
        }
        /**
         * Expired when the clock is behind the record, or more than 12 hours have passed. Example:
         * saved at 08:00, checked at 20:30 gives 12.5 hours, so it is expired.
         */
        fun isExpired(): Boolean =
            System.currentTimeMillis().minus(time).let { diff ->
                diff < 0 || diff > TimeUnit.HOURS.toMillis(12)
            }
        fun toDate(): Date = Date(time)
        /**
         * Multiplies each raw value by its channel gain and rounds to the nearest int. Channel 1
         * and 2 select the stored gains, and any other channel uses unit gains. Example: gain 1.05
         * on raw 1000 gives 1050.
         */
        fun applyGain(@Size(3) raw: IntArray, channel: Int): IntArray {
            val gain = when (channel) {
                1 -> gainCh1
                2 -> gainCh2
                else -> DoubleArray(3) { 1.0 }
            }
            val result = IntArray(raw.size)
            // Iterates the three gain slots, so raw must hold at least three values. Any extra
            // slots in the result stay 0.
            for (i in gain.indices) {
                val product = gain[i] * raw[i]
                result[i] = when {
                    // Infinite or NaN products, for example from a gain derived with a zero
                    // divisor, become 0 instead of reaching roundToInt, which would throw on NaN.
                    product.isInfinite() -> 0
                    product.isNaN() -> 0
                    else -> product.roundToInt()
                }
            }
            return result
        }
        /**
         * The first array gets channel 1 gains and the second gets channel 2, matching the pair
         * order of scanRawWithLedGroups.
         */
        fun applyGain(raw: Pair<IntArray, IntArray>) =
            Pair(
                applyGain(raw.first, 1),
                applyGain(raw.second, 2)
            )
    }
    /**
     * JSON description of a reference tile: the serial it belongs to, the temperature it was
     * scanned at, and raw X, Y and Z values for each reference white.
     */
    class ReferenceTile {
        companion object {
            /**
             * Returns null on malformed JSON after logging it. A missing Gson class is rethrown as
             * a RuntimeException.
             */
            fun fromJson(json: String): ReferenceTile? = try {
                Gson().fromJson(json, ReferenceTile::class.java)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                Log.e(TAG, "Tile string is not valid JSON")
                null
            } catch (e: NoClassDefFoundError) {
                throw RuntimeException("Unable to resolve Gson dependency. Make sure to declare this dependency in the app level build.gradle file")
            }
        }
        fun toJson(): String = try {
            Gson().toJson(this)
        } catch (e: NoClassDefFoundError) {
            throw RuntimeException("Unable to resolve Gson dependency. Make sure to declare this dependency in the app level build.gradle file")
        }
        /**
         * Rebuilt on each read: D50 values form the first array and D65 values the second, in the
         * same channel order as the device scans.
         */
        val rawPair get() = Pair(intArrayOf(xD50, yD50, zD50), intArrayOf(xD65, yD65, zD65))
        /**
         * Must equal the device serial exactly for isTileStringValid to accept the tile.
         */
        @SerializedName("serial") var serial = ""
        @SerializedName("scanTemp") var scanTemp = 0
        @SerializedName("xD50") var xD50 = 0
        @SerializedName("yD50") var yD50 = 0
        @SerializedName("zD50") var zD50 = 0
        @SerializedName("xD65") var xD65 = 0
        @SerializedName("yD65") var yD65 = 0
        @SerializedName("zD65") var zD65 = 0
    }
}
