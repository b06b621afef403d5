/*
 * Drives a SPECTRO2 instrument through an IDeviceTypeB, turning its parameters, scans and feedback
 * calls into DeviceResult values with CommandStatus codes. The cached flags for field calibration,
 * temperature compensation, haptic and RGB feedback are loaded in connectSuspend and changed only
 * after setBooleanParameterSuspend sees a successful write. Scan count, reference temperature and
 * reference time come from readParametersSuspend, which runs after connecting and after every
 * timestamp write. Field calibration validates a tile key and then, in order, quiets feedback,
 * runs the device tile scan, and takes one M1 measurement with calibration off and one with it on.
 * It then compares the two in CIELAB and ends in finishFieldCalibrationSuspend, which restores
 * feedback and stamps the reference time.
 */
package com.dalsatra.universalsdk.internal.driver

import android.util.Log
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.DeviceVersion
import com.dalsatra.universalsdk.IColorData
import com.dalsatra.universalsdk.IMeasurementData
import com.dalsatra.universalsdk.MeasurementData
import com.dalsatra.universalsdk.OnDeviceResultListener.DeviceResult
import com.dalsatra.universalsdk.ReferenceWhite
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.internal.DataUtils
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.ScanModeLegacy
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB
import java.util.Date
import java.util.EnumMap
import kotlin.math.abs

/**
 * Driver class for [DeviceType.SPECTRO2] devices.
 *
 * @param device The [IDeviceTypeB] instance that this driver controls.
 */
internal class DriverSpectro2(private val device: IDeviceTypeB) : IDriver {

    init {
        // Fails construction for any other device type, so the getters below can assume a SPECTRO2
        // device.
        if (device.type != deviceType) {
            throw IllegalArgumentException(
                String.format(IDriver.MESSAGE_INCORRECT_DEVICE_TYPE, TAG, deviceType.fullName)
            )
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

    override val supportsFieldCalibration: Boolean
        get() = true

    /**
     * Mirrors the device parameter; it is written only from connectSuspend or after a successful
     * setParameter, never locally without the device.
     */
    override var fieldCalibrationEnabled: Boolean = false
        private set

    /**
     * Largest CIEDE2000 difference between the tile scans with calibration off and on that
     * runFieldCalibrationSuspend still treats as success; above it the result is ERROR_SCAN_DELTA.
     */
    override var fieldCalibrationMaxDelta: Double = 5.0

    override val batteryLevel: Int?
        get() = device.batteryLevel

    /**
     * A null battery level counts as 0, so without external power it reports false whatever the
     * low-level threshold is.
     */
    override val powerState: Boolean
        get() = (batteryLevel ?: 0) > IDriver.BATTERY_LEVEL_LOW || extPowerState

    override val extPowerState: Boolean
        get() = device.extPowerState

    override val supportsTemperatureCompensation: Boolean
        get() = true

    override var temperatureCompensationEnabled: Boolean = false
        private set

    override val supportsHapticFeedback: Boolean
        get() = true

    override var hapticFeedbackEnabled: Boolean = false
        private set

    override val supportsRgbFeedback: Boolean
        get() = true

    override var rgbFeedbackEnabled: Boolean = false
        private set

    override val supportedModes: Array<ScanMode>
        get() = when (type) {
            // Legacy firmware exposes only M0 and M1; the newer protocol adds M2, which
            // isModeSupported is expected to reflect when measureSuspend validates modes.
            DeviceType.SPECTRO2 -> when (device.usesLegacyMode) {
                true -> listOf(ScanMode.M0, ScanMode.M1)
                false -> listOf(ScanMode.M0, ScanMode.M1, ScanMode.M2)
            }

            else -> emptyList()
        }.toTypedArray()

    override val supportedReferences: Array<ReferenceWhite>
        get() = ReferenceWhite.entries.filter { providesColor(it) }.toTypedArray()

    override var scanCount = 0
        private set

    /**
     * Null until a measurement yields at least one mode, so scanTemperature falls back to the
     * reference temperature and the temperature part of fieldCalibrationDue is then 0.
     */
    private var scanTemperatureReading: Float? = null

    override val scanTemperature: Float
        get() = scanTemperatureReading ?: referenceTemperature

    /**
     * Starts at Short.MIN_VALUE, which referenceTemperature shows as -2048.0 until
     * readParametersSuspend loads a value.
     */
    private var referenceTemperatureRaw: Short = Short.MIN_VALUE

    /**
     * Raw units are 0.0625 each, e.g. a raw 400 gives 25.0.
     */
    override val referenceTemperature: Float
        get() = (referenceTemperatureRaw * 0.0625).toFloat()

    /**
     * Zero until read or after invalidation, which makes referenceDate the epoch and
     * fieldCalibrationDue true.
     */
    private var referenceDateMillis: Long = 0

    override val referenceDate: Date
        get() = Date(referenceDateMillis)

    override val fieldCalibrationDue: Boolean
        get() {
            // A negative age means the stored time is in the future and is treated as due as well;
            // 604800000 ms is seven days.
            val ageMillis = System.currentTimeMillis() - referenceDateMillis
            return (ageMillis < 0) ||
                    (ageMillis > 604800000) ||
                    abs(scanTemperature - referenceTemperature) > 10f
        }

    override suspend fun setFieldCalibrationSuspend(enabled: Boolean): DeviceResult {
        return setBooleanParameterSuspend(enabled, PARAM_FIELD_CALIBRATION)
    }

    override suspend fun setTemperatureCompensationSuspend(enabled: Boolean): DeviceResult {
        return setBooleanParameterSuspend(enabled, PARAM_TEMPERATURE_COMPENSATION)
    }

    override suspend fun setHapticFeedbackSuspend(enabled: Boolean): DeviceResult {
        return setBooleanParameterSuspend(enabled, PARAM_HAPTIC_FEEDBACK)
    }

    override suspend fun setRgbFeedbackSuspend(enabled: Boolean): DeviceResult {
        return setBooleanParameterSuspend(enabled, PARAM_RGB_FEEDBACK)
    }

    override suspend fun connectSuspend(
        onInternalStateChangeListener: OnInternalStateChangeListener
    ): Boolean {
        // The four boolean parameters whose cached flags mirror the device after connecting.
        val params = shortArrayOf(
            PARAM_FIELD_CALIBRATION,
            PARAM_TEMPERATURE_COMPENSATION,
            PARAM_HAPTIC_FEEDBACK,
            PARAM_RGB_FEEDBACK
        )

        // Parameters are read only after a successful connect; a parameter the device does not
        // return leaves its flag at the previous value.
        val result = device.connect(onInternalStateChangeListener)
        if (!result) return false
        params.forEach { key ->
            val param = device.getParameter(IDeviceTypeB.DeviceParameter(key)) ?: return@forEach
            val boolValue = param.booleanValue
            when (param.key) {
                PARAM_FIELD_CALIBRATION -> fieldCalibrationEnabled = boolValue
                PARAM_TEMPERATURE_COMPENSATION -> temperatureCompensationEnabled = boolValue
                PARAM_HAPTIC_FEEDBACK -> hapticFeedbackEnabled = boolValue
                PARAM_RGB_FEEDBACK -> rgbFeedbackEnabled = boolValue
            }
        }
        // Loads scan count, reference temperature and reference time; true is returned even if
        // none of these reads succeed.
        readParametersSuspend()
        return true
    }

    override fun disconnect(status: DeviceStatus) {
        device.disconnect(status)
    }

    override suspend fun ledTestSuspend(): DeviceResult {
        // Idle state is checked before power, so a busy device reports ERROR_NOT_READY even with a
        // low battery.
        if (state != DeviceState.IDLE)
            return DeviceResult(
                CommandStatus.ERROR_NOT_READY, null
            )

        if (!powerState)
            return DeviceResult(
                CommandStatus.ERROR_LOW_POWER, null
            )

        val result = device.feedbackTest()
        return if (result
        ) DeviceResult(CommandStatus.SUCCESS, null)
        else DeviceResult(CommandStatus.ERROR_INTERNAL, null)
    }

    override fun providesColor(reference: ReferenceWhite): Boolean {
        return when (reference) {
            ReferenceWhite.NONE -> false
            else -> true
        }
    }

    override suspend fun measureSuspend(modes: Array<ScanMode>): DeviceResult {
        if (state != DeviceState.IDLE) return DeviceResult(
            CommandStatus.ERROR_NOT_READY, null
        )

        // Duplicates are dropped, e.g. [M1, M0, M1] becomes [M1, M0]; every mode is validated
        // before anything is sent, so one unsupported mode rejects the whole call.
        val cleanModes = modes.distinct()
        if (cleanModes.isEmpty()) return DeviceResult(
            CommandStatus.ERROR_INVALID_ARGUMENT, null
        )

        for (mode in cleanModes) {
            if (!isModeSupported(mode)) {
                return DeviceResult(
                    CommandStatus.ERROR_NOT_SUPPORTED, null
                )
            }
        }

        // EnumMap keeps entries in ordinal order, so measurements.last() below is the
        // highest-ordinal mode that returned spectral data.
        var scanMeasurements: MutableMap<ScanMode, IMeasurementData> = EnumMap(ScanMode::class.java)
        var scanResult: CommandStatus = CommandStatus.ERROR_INTERNAL

        // Legacy devices need one scan per mode, done in ordinal order; [M1, M0] scans M0 then M1.
        // An incomplete scan returns its status with no measurements, dropping any modes already
        // read, and scanResult ends as the status of the last scan.
        if (device.usesLegacyMode) {
            for (m in cleanModes.sortedBy { it.ordinal }) {
                val legacyStatusByte = device.startScanLegacy(ScanModeLegacy.fromMode(m))
                scanResult = IDeviceTypeB.commandStatus(legacyStatusByte)
                if (!IDeviceTypeB.isScanCompleted(legacyStatusByte))
                    return DeviceResult(scanResult, null)
                val scanSettings = device.getScanSettingsLegacy()
                val temperatures = device.getTemperatureDataLegacy()
                // The stored mode comes from byte 1 of the legacy scan settings, or NA when
                // settings are missing, not from the requested mode m.
                val mode = ScanModeLegacy.fromByte(scanSettings?.get(1) ?: ScanModeLegacy.NA.byteValue)
                val spectralData =
                    device.getSpectralDataLegacy() ?: continue // skip measurement on null spectral data
                // Legacy settings carry the tile flag in byte 2 and the compensation flag in byte
                // 3; tScan is temperature index 1, or NaN when temperatures are missing.
                scanMeasurements[m] = MeasurementData.Spectro2(
                    status = legacyStatusByte ?: 0.toByte(),
                    scanBytes = spectralData,
                    mode = ScanMode.fromLegacy(mode.byteValue),
                    tRef = referenceTemperature,
                    tScan = temperatures?.get(1) ?: Float.NaN,
                    tCompEnabled = (scanSettings?.get(3) ?: 0.toByte()) > 0,
                    tileEnabled = (scanSettings?.get(2) ?: 0.toByte()) > 0
                )
            }
        } else {
            // The newer protocol scans once and then fetches spectral data per requested mode; a
            // mode with null data is left out of the map.
            val scanStatusByte = device.startScan()
            scanResult = IDeviceTypeB.commandStatus(scanStatusByte)
            if (!IDeviceTypeB.isScanCompleted(scanStatusByte))
                return DeviceResult(scanResult, null)

            val scanSettings = device.getScanSettings()
            val temperatures = device.getTemperatureData()
            for (m in cleanModes) {
                val spectralData = device.getSpectralData(m) ?: continue
                // Byte layout differs from legacy: the tile flag is byte 1 and the compensation
                // flag is byte 2.
                scanMeasurements[m] = MeasurementData.Spectro2(
                    status = scanStatusByte ?: 0.toByte(),
                    scanBytes = spectralData,
                    mode = m,
                    tRef = referenceTemperature,
                    tScan = temperatures?.get(1) ?: Float.NaN,
                    tCompEnabled = (scanSettings?.get(2) ?: 0.toByte()) > 0,
                    tileEnabled = (scanSettings?.get(1) ?: 0.toByte()) > 0
                )
            }
        }

        // use spectral measurement T value
        val measurements = scanMeasurements.values.toList()
        // An empty map leaves the last temperature reading untouched, yet scanCount still rises
        // and the result is returned with an empty map.
        if (measurements.isNotEmpty())
            scanTemperatureReading = measurements.last().tScan
        scanCount++
        return DeviceResult(scanResult, scanMeasurements)
    }

    override fun isTileStringValid(tileString: String): Boolean? {
        // Null means the tile string could not be parsed or the serial number is too short;
        // otherwise true only when the tile key equals the last five characters of the serial,
        // e.g. serial "AB12345" needs key "12345".
        val tileKey = parseTileKey(tileString) ?: return null
        return if (serialNumber.length < 5) null // internal error, serialNumber doesn't have 5 characters
        else tileKey.contentEquals(serialNumber.substring(serialNumber.length - 5))
    }

    override suspend fun runFieldCalibrationSuspend(tileString: String): DeviceResult {
        val pIsTileStringValid = isTileStringValid(tileString)
        if (pIsTileStringValid == null) {
            Log.e(TAG, "Invalid format for tileString")
            return DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT, null)
        } else if (pIsTileStringValid == false) {
            Log.e(
                TAG,
                "Invalid value for tileString, or tileString does not correspond to this unit. " +
                        "Provide one of: tile serial number, last five digits of tile serial number, " +
                        "or string data decoded from tile QR code"
            )
            return DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT, null)
        }
        // Validation above already parsed the key, so the empty fallback is reached only if
        // parsing differs between the two calls.
        val tileKey = parseTileKey(tileString) ?: ""

        if (state != DeviceState.IDLE) {
            Log.e(TAG, "Device is not ready to accept commands")
            return DeviceResult(CommandStatus.ERROR_NOT_READY, null)
        }

        // Cache settings
        val storeHapFb = hapticFeedbackEnabled
        val storeRgbFb = rgbFeedbackEnabled

        // From this point each failure calls finishFieldCalibrationSuspend, which writes a zero
        // timestamp for any status other than SUCCESS or WARNING_TEMPERATURE and restores
        // feedback.
        val pOnFieldCalStartDR = onFieldCalibrationStartSuspend()
        if (pOnFieldCalStartDR.status != CommandStatus.SUCCESS) {
            Log.e(
                TAG,
                "Error: Could not prepare for field calibration"
            )
            finishFieldCalibrationSuspend(
                pOnFieldCalStartDR.status,
                storeRgbFb,
                storeHapFb
            )
            return pOnFieldCalStartDR
        }

        // The five-character tile key is passed to the device scan even on non-legacy devices.
        val scanStatusByte = device.spectroFieldCalibrationLegacy(tileKey)
        val tileScanStatus: CommandStatus =
            IDeviceTypeB.commandStatus(scanStatusByte)
        if (tileScanStatus != CommandStatus.SUCCESS) {
            Log.e(
                TAG,
                "Encountered status ${tileScanStatus.name} when running tile scan"
            )
            finishFieldCalibrationSuspend(tileScanStatus, storeRgbFb, storeHapFb)
            return DeviceResult(tileScanStatus, null)
        }

        // Always turn off field calibration when capturing tile spectra
        val pDisableFieldCal = setFieldCalibrationSuspend(false)
        if (pDisableFieldCal.status != CommandStatus.SUCCESS) {
            Log.e(
                TAG,
                "Encountered status ${pDisableFieldCal.status.name} when disabling field calibration option"
            )
            finishFieldCalibrationSuspend(
                pDisableFieldCal.status,
                storeRgbFb,
                storeHapFb
            )
            return pDisableFieldCal
        }

        // This M1 reading, taken with calibration off, is the one returned to the caller and the
        // one that receives the tile delta.
        val pReadTileSpectraDR = measureSuspend(arrayOf(ScanMode.M1))
        if (pReadTileSpectraDR.status != CommandStatus.SUCCESS) {
            Log.e(
                TAG,
                "Encountered status ${pReadTileSpectraDR.status.name} when running tile bypass measurement"
            )
            finishFieldCalibrationSuspend(
                pReadTileSpectraDR.status,
                storeRgbFb,
                storeHapFb
            )
            return pReadTileSpectraDR
        }

        // Always turn on field calibration after capturing tile spectra
        val pEnableFieldCal = setFieldCalibrationSuspend(true)
        if (pEnableFieldCal.status != CommandStatus.SUCCESS) {
            Log.e(
                TAG,
                "Encountered status ${pEnableFieldCal.status.name} when enabling field calibration option"
            )
            finishFieldCalibrationSuspend(
                pEnableFieldCal.status,
                storeRgbFb,
                storeHapFb
            )
            return DeviceResult(pEnableFieldCal.status, pReadTileSpectraDR.measurements)
        }

        // A second M1 reading with calibration on, used only as the comparison target.
        val pReadTileSpectraConfirmationDR = measureSuspend(arrayOf(ScanMode.M1))
        if (pReadTileSpectraConfirmationDR.status != CommandStatus.SUCCESS) {
            Log.e(
                TAG,
                "Encountered status ${pReadTileSpectraConfirmationDR.status.name} when running tile applied measurement"
            )
            finishFieldCalibrationSuspend(
                pReadTileSpectraConfirmationDR.status,
                storeRgbFb,
                storeHapFb
            )
            return DeviceResult(pReadTileSpectraConfirmationDR.status, pReadTileSpectraDR.measurements)
        }
        // Both spectra become CIELAB under D50_2 and are compared with CIEDE2000; if either is
        // missing the delta is positive infinity, which always exceeds the threshold.
        val baseSpectrumColorData = pReadTileSpectraDR.measurements?.get(ScanMode.M1)
            ?.toColorData(ReferenceWhite.D50_2, IColorData.ColorType.CIELAB)
        val correctedSpectrumColorData = pReadTileSpectraConfirmationDR.measurements?.get(ScanMode.M1)
            ?.toColorData(ReferenceWhite.D50_2, IColorData.ColorType.CIELAB)
        val tileDE = baseSpectrumColorData?.let {
            correctedSpectrumColorData?.compareTo(
                it, IColorData.ColorDifferenceType.CIE2000
            )
        } ?: Double.POSITIVE_INFINITY
        (pReadTileSpectraDR.measurements?.get(ScanMode.M1) as? MeasurementData.Spectro2)?.setTileDelta(tileDE)

        // E.g. a delta of 3.2 with the default limit 5.0 gives SUCCESS and 6.1 gives
        // ERROR_SCAN_DELTA; a delta exactly at the limit passes.
        val iCommandStatus = if (tileDE > fieldCalibrationMaxDelta) {
            Log.d(
                TAG,
                "Error: Tile correction dE threshold exceeded (${tileDE})"
            )
            CommandStatus.ERROR_SCAN_DELTA
        } else {
            CommandStatus.SUCCESS
        }

        finishFieldCalibrationSuspend(iCommandStatus, storeRgbFb, storeHapFb)
        return DeviceResult(iCommandStatus, pReadTileSpectraDR.measurements)
    }

    override suspend fun invalidateFieldCalibrationSuspend(): DeviceResult {
        // Zeroing the reference time makes fieldCalibrationDue true; the timestamp status is
        // returned whatever syncFlash does.
        val timestampDR = setTimestampSuspend(0)
        device.syncFlash()
        return timestampDR
    }

    /**
     * Companion object for the internal device driver.
     */
    companion object {

        private const val TAG = "DriverSpectro2"

        /**
         * Keys for IDeviceTypeB.DeviceParameter; the first four are boolean flags mirrored in this
         * driver, the last three are loaded by readParametersSuspend.
         */
        private const val PARAM_FIELD_CALIBRATION: Short = 8708
        private const val PARAM_TEMPERATURE_COMPENSATION: Short = 8712
        private const val PARAM_HAPTIC_FEEDBACK: Short = 8461
        private const val PARAM_RGB_FEEDBACK: Short = 8462
        private const val PARAM_REFERENCE_TIME: Short = 8194
        private const val PARAM_SCAN_COUNT: Short = 8195
        private const val PARAM_REFERENCE_TEMPERATURE: Short = 519

        val deviceType: DeviceType
            get() = DeviceType.SPECTRO2

        /**
         * Accepts three forms: five characters used as is, eight characters reduced to the last
         * five (e.g. "12345678" gives "45678"), or JSON text whose "p_serial", or otherwise
         * "serial", value supplies the last five characters.
         */
        private fun parseTileKey(tileString: String): String? {
            val N = tileString.length
            return if (N == 5) tileString // parameter is last five digits of the tile serial
            else if (N == 8) // parameter is the tile serial number
                tileString.substring(N - 5)
            else  // try to extract the serial from JSON data decoded from the tile QR code
                try {
                    // Lengths 5 and 8 never reach the parser, so a JSON string of exactly those
                    // lengths is treated as a raw key.
                    val obj: JsonObject = JsonParser.parseString(tileString).asJsonObject
                    val tileSerialElement: JsonElement? =
                        if (obj.has("p_serial")) obj["p_serial"] else obj["serial"]
                    // Text that is not a JSON object, or a serial shorter than five characters,
                    // throws and is turned into null like a JSON syntax error.
                    tileSerialElement?.asString?.substring(tileSerialElement.asString.length - 5)
                } catch (e: RuntimeException) {
                    // Parse failures only print the trace and yield null, which isTileStringValid
                    // passes on as null.
                    e.printStackTrace()
                    null
                } catch (e: NoClassDefFoundError) {
                    // Turns a missing Gson runtime into an explicit error instead of a null key.
                    throw RuntimeException("Unable to resolve Gson dependency. Make sure to declare this dependency in the app level build.gradle file")
                }
        }
    }

    private suspend fun setTimestampSuspend(timestamp: Long): DeviceResult {
        val pSetTimestampResult = device.setParameter(
            IDeviceTypeB.DeviceParameter(
                PARAM_REFERENCE_TIME,
                0.toShort(),
                DataUtils.longToBytes(timestamp)
            )
        )
        // A null write result is read as a timeout and false as a device-side failure.
        val iStatus = when (pSetTimestampResult) {
            true -> CommandStatus.SUCCESS
            false -> {
                Log.e(
                    TAG,
                    "Status was FALSE when writing timestamp to device"
                )
                CommandStatus.ERROR_INTERNAL
            }
            null -> {
                Log.e(
                    TAG,
                    "Timeout when writing timestamp to device"
                )
                CommandStatus.ERROR_TIMEOUT
            }
        }

        // Reloads the reference time, temperature and scan count even after a failed write, so
        // referenceDate reflects what the device actually holds.
        readParametersSuspend()

        return DeviceResult(iStatus, null)
    }

    /**
     * Calls run in order and stop at the first failure; RGB feedback is disabled last, and its
     * status becomes the result.
     */
    private suspend fun onFieldCalibrationStartSuspend(): DeviceResult {
        // disable haptic feedback during scan
        val pDisableHapticsDR = setHapticFeedbackSuspend(false)
        if (pDisableHapticsDR.status != CommandStatus.SUCCESS) {
            Log.e(
                TAG,
                "Error: Encountered status ${pDisableHapticsDR.status.name} when disabling haptic feedback in onFieldCalibrationStartSuspend()"
            )
            return pDisableHapticsDR
        }
        // play the scan-started feedback event, returns success (bool)
        val pSetFeedbackTestResult =
            device.feedbackTest(IDeviceTypeB.DeviceTypeBFeedbackEvent.FEEDBACK_SCAN_STARTED)
        if (!pSetFeedbackTestResult) {
            Log.e(
                TAG,
                "Error: Failed to play feedback event in onFieldCalibrationStartSuspend()"
            )
            return DeviceResult(CommandStatus.ERROR_INTERNAL, null)
        }

        // disable RGB feedback during scan
        return setRgbFeedbackSuspend(false)
    }

    private suspend fun finishFieldCalibrationSuspend(
        status: CommandStatus,
        rgbFeedback: Boolean,
        hapticFeedback: Boolean
    ) {
        // Only SUCCESS plays the success event, so WARNING_TEMPERATURE still keeps the calibration
        // but plays the error event.
        val event =
            if (status == CommandStatus.SUCCESS) IDeviceTypeB.DeviceTypeBFeedbackEvent.FEEDBACK_SCAN_SUCCESS
            else IDeviceTypeB.DeviceTypeBFeedbackEvent.FEEDBACK_SCAN_ERROR

        // A temperature warning counts as a usable calibration: it gets the current time and field
        // calibration stays enabled.
        val warningNotFailure =
            (status == CommandStatus.SUCCESS || status == CommandStatus.WARNING_TEMPERATURE)

        // Write the current time as timestamp on success, a 0 timestamp if a calibration error occurred
        val pSetTimestampTo =
            if (warningNotFailure) System.currentTimeMillis() else 0L

        // These writes run in sequence and their statuses are not passed back; the timestamp write
        // also refreshes the reference parameters.
        setTimestampSuspend(pSetTimestampTo)
        setFieldCalibrationSuspend(warningNotFailure)
        // Each setter requires the IDLE state, so feedback is restored only if the device is idle
        // at this point.
        setHapticFeedbackSuspend(hapticFeedback)
        setRgbFeedbackSuspend(rgbFeedback)
        device.syncFlash()
        device.feedbackTest(event)
    }

    private suspend fun readParametersSuspend() {
        val params = listOf(
            IDeviceTypeB.DeviceParameter(PARAM_SCAN_COUNT),
            IDeviceTypeB.DeviceParameter(PARAM_REFERENCE_TEMPERATURE),
            IDeviceTypeB.DeviceParameter(PARAM_REFERENCE_TIME)
        )
        // A parameter the device does not return is skipped, leaving its previous cached value in
        // place.
        for (param in params) {
            val loadedParam = device.getParameter(param) ?: continue
            when (loadedParam.key) {
                PARAM_SCAN_COUNT -> scanCount = loadedParam.intValue
                PARAM_REFERENCE_TEMPERATURE -> referenceTemperatureRaw =
                    loadedParam.shortValue

                PARAM_REFERENCE_TIME -> referenceDateMillis =
                    loadedParam.longValue
            }
        }
    }

    private suspend fun setBooleanParameterSuspend(enabled: Boolean, key: Short): DeviceResult {
        // Nothing is sent when the device is busy, so the cached flag stays unchanged.
        if (state != DeviceState.IDLE) return DeviceResult(CommandStatus.ERROR_NOT_READY, null)

        val status =
            when (device.setParameter(
                IDeviceTypeB.DeviceParameter(
                    key,
                    0.toShort(),
                    DataUtils.booleanToBytes(enabled)
                )
            )) {
                null -> DeviceResult(CommandStatus.ERROR_TIMEOUT, null)
                false -> DeviceResult(CommandStatus.ERROR_INTERNAL, null)
                true -> {
                    // The cache is updated only after the device confirms the write; a key outside
                    // the four boolean flags, such as PARAM_REFERENCE_TIME, changes no cached
                    // value.
                    when (key) {
                        PARAM_FIELD_CALIBRATION -> fieldCalibrationEnabled = enabled
                        PARAM_TEMPERATURE_COMPENSATION -> temperatureCompensationEnabled =
                            enabled

                        PARAM_HAPTIC_FEEDBACK -> hapticFeedbackEnabled = enabled
                        PARAM_RGB_FEEDBACK -> rgbFeedbackEnabled = enabled
                    }
                    DeviceResult(CommandStatus.SUCCESS, null)
                }
            }
        return status
    }


}
