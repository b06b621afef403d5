/*
 * Drives a SPECTROL-type device through the IDeviceTypeB interface. Identity, version and power
 * queries go straight to the device, while the driver keeps local caches of four boolean device
 * settings plus scan count, reference temperature and reference timestamp. connectSuspend must run
 * first: it connects, fills the boolean caches and reads the generic parameters, and each setter
 * refreshes its cache only after the device confirms the write. measureSuspend starts one scan and
 * wraps the spectral data for each requested mode in MeasurementData.SpectroL objects.
 * runFieldCalibrationSuspend decodes a base64 tile, measures the physical tile and compares
 * colours per mode; if within the allowed delta it uploads the tile spectra and version and saves
 * them, and once preparation begins every exit path calls playScanFeedbackSuspend.
 */
package com.dalsatra.universalsdk.internal.driver

import android.util.Base64
import android.util.Log
import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.DeviceVersion
import com.dalsatra.universalsdk.IMeasurementData
import com.dalsatra.universalsdk.ISpectralData
import com.dalsatra.universalsdk.MeasurementData
import com.dalsatra.universalsdk.OnDeviceResultListener.DeviceResult
import com.dalsatra.universalsdk.ReferenceWhite
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.SpectralData
import com.dalsatra.universalsdk.internal.DataUtils
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB.DeviceParameter
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB.DeviceTypeBFeedbackEvent
import java.util.Date
import java.util.EnumMap

/**
 * Accepts only an IDeviceTypeB whose type is SPECTROL; all device I/O goes through that instance.
 */
class DriverSpectroL(private val device: IDeviceTypeB) : IDriver {

    /**
     * Null until a measurement yields data for at least one mode; scanTemperature prefers it over
     * the reference temperature once set.
     */
    private var lastScanTemperature: Float? = null
    /**
     * Raw reading in sixteenths of a degree, because referenceTemperature multiplies it by 0.0625;
     * null until readDeviceParametersSuspend reads it.
     */
    private var referenceTemperatureRaw: Short? = null
    /**
     * Passed to Date as milliseconds by referenceDate; null maps to Date(0).
     */
    private var referenceTimestamp: Long? = null
    /**
     * Loaded from the device by readDeviceParametersSuspend and also incremented locally after
     * each completed scan, so between reads it is the last read value plus scans made through this
     * driver.
     */
    private var deviceScanCount: Int = 0
    override val supportsFieldCalibration: Boolean
    /**
     * Upper bound on the worst tile colour delta that runFieldCalibrationSuspend accepts; starts
     * at 5.0 and callers may change it.
     */
    override var fieldCalibrationMaxDelta: Double
    /**
     * The four cached flags stay null until connectSuspend or a successful setter fills them;
     * their getters report null as false.
     */
    private var cachedFieldCalibrationEnabled: Boolean? = null
    override val supportsTemperatureCompensation: Boolean
    private var cachedTemperatureCompensationEnabled: Boolean? = null
    override val supportsHapticFeedback: Boolean
    private var cachedHapticFeedbackEnabled: Boolean? = null
    override val supportsRgbFeedback: Boolean
    private var cachedRgbFeedbackEnabled: Boolean? = null

    init {
        // Capability flags are fixed at construction; a device of another type throws
        // IllegalArgumentException here, so no driver object is created for it.
        if (device.type == DEVICE_TYPE) {
            supportsFieldCalibration = true
            fieldCalibrationMaxDelta = 5.0
            supportsTemperatureCompensation = true
            supportsHapticFeedback = true
            supportsRgbFeedback = true
        } else {
            throw IllegalArgumentException(String.format(IDriver.MESSAGE_INCORRECT_DEVICE_TYPE, "DriverSpectroL", DEVICE_TYPE.fullName))
        }
    }

    /**
     * These pass-through properties read the wrapped device on each access, with no caching.
     */
    override val permissionGranted: Boolean
        get() {
            return this.device.permissionGranted
        }

    override val state: DeviceState
        get() {
            return this.device.state
        }

    override val type: DeviceType
        get() {
            return this.device.type
        }

    override val note: String
        get() {
            return this.device.note
        }

    override val serialNumber: String
        get() {
            return this.device.serialNumber
        }

    override val firmwareVersion: DeviceVersion
        get() {
            return this.device.firmwareVersion
        }

    override val hardwareVersion: DeviceVersion
        get() {
            return this.device.hardwareVersion
        }

    override val softwareVersion: DeviceVersion
        get() {
            return this.device.softwareVersion
        }

    override val batteryLevel: Int?
        get() {
            return this.device.batteryLevel
        }

    override val powerState: Boolean
        get() {
            // A null battery level counts as 0, so then only external power makes this true;
            // otherwise the level must strictly exceed IDriver.BATTERY_LEVEL_LOW.
            return run {
                (this.batteryLevel ?: 0) > IDriver.BATTERY_LEVEL_LOW || this.extPowerState
            }
        }

    override val extPowerState: Boolean
        get() {
            return this.device.extPowerState
        }

    //region Scanner Data

    override val scanTemperature: Float
        /**
         * @return The temperature in degrees celsius when the last scan was performed
         */
        get() {
            // Falls back to the reference temperature until a scan has produced measurement data.
            return lastScanTemperature ?: referenceTemperature
        }

    override val referenceTemperature: Float
        /**
         * @return The reference temperature in degrees celsius
         */
        get() {
            // With no reading yet, Short.MIN_VALUE gives -32768 × 0.0625 = -2048.0; a raw value of
            // 400 gives 25.0.
            return (referenceTemperatureRaw?.toInt() ?: Short.MIN_VALUE.toInt()) * 0.0625f
        }

    override val referenceDate: Date
        get() {
            // A null timestamp gives Date(0), the Unix epoch.
            return Date(referenceTimestamp ?: 0L)
        }

    override val scanCount: Int
        get() {
            return deviceScanCount
        }

    override val fieldCalibrationDue: Boolean
        get() {
            // Fixed at false for this driver.
            return false
        }

    override val fieldCalibrationEnabled: Boolean
        get() {
            return cachedFieldCalibrationEnabled ?: false
        }

    override suspend fun setFieldCalibrationSuspend(enabled: Boolean): DeviceResult {
        // Each setter goes through setBooleanParameterSuspend with the same key connectSuspend
        // reads, so a confirmed write updates the matching cached flag.
        return setBooleanParameterSuspend(enabled, 8708)
    }

    override val temperatureCompensationEnabled: Boolean
        get() {
            return cachedTemperatureCompensationEnabled ?: false
        }

    override suspend fun setTemperatureCompensationSuspend(enabled: Boolean): DeviceResult {
        return setBooleanParameterSuspend(enabled, 8712)
    }

    override val hapticFeedbackEnabled: Boolean
        get() {
            return cachedHapticFeedbackEnabled ?: false
        }

    override suspend fun setHapticFeedbackSuspend(enabled: Boolean): DeviceResult {
        return setBooleanParameterSuspend(enabled, 8461)
    }

    override val rgbFeedbackEnabled: Boolean
        get() {
            return cachedRgbFeedbackEnabled ?: false
        }

    override suspend fun setRgbFeedbackSuspend(enabled: Boolean): DeviceResult {
        return setBooleanParameterSuspend(enabled, 8462)
    }

    /**
     * Reapplies the three given settings, then plays a success or error event; the results of the
     * setters and of the feedback call are discarded, so they never change what the caller
     * returns.
     */
    internal suspend fun playScanFeedbackSuspend(status: CommandStatus, rgbEnabled: Boolean, hapticEnabled: Boolean, fieldCalibrationEnabled: Boolean) {
        // Calculate the scan event and update device params to match scan settings
        val event = if (status == CommandStatus.SUCCESS) {
            DeviceTypeBFeedbackEvent.FEEDBACK_SCAN_SUCCESS
        } else {
            DeviceTypeBFeedbackEvent.FEEDBACK_SCAN_ERROR
        }
        // These setters require IDLE state; if the device is busy each one returns ERROR_NOT_READY
        // without writing.
        setFieldCalibrationSuspend(fieldCalibrationEnabled)
        setHapticFeedbackSuspend(hapticEnabled)
        setRgbFeedbackSuspend(rgbEnabled)
        // Send scan event to device
        device.feedbackTest(event)
    }

    //endregion

    override suspend fun connectSuspend(listener: OnInternalStateChangeListener): Boolean {
        // Retrieve specific device parameters: field calibration, temperature compensation, haptic and RGB feedback
        val getKeys = shortArrayOf(
            8708,
            8712,
            8461,
            8462
        )
        // The parameter reads run only after a successful connect; on failure the caches keep
        // their previous values.
        val success = device.connect(listener)
        if (!success) return false
        for (key in getKeys) {
            val param = device.getParameter(DeviceParameter(key))
            // A parameter that cannot be read leaves its cache untouched, so its getter keeps
            // reporting false or an earlier value.
            if (param != null) {
                val value = param.booleanValue
                // Switches on the key in the device's response rather than the requested key, so a
                // response carrying another key sets no cache.
                when (param.key) {
                    8708.toShort() -> cachedFieldCalibrationEnabled = value
                    8712.toShort() -> cachedTemperatureCompensationEnabled = value
                    8461.toShort() -> cachedHapticFeedbackEnabled = value
                    8462.toShort() -> cachedRgbFeedbackEnabled = value
                }
            }
        }
        // Read generic device parameters
        readDeviceParametersSuspend()
        return true
    }

    override fun disconnect(status: DeviceStatus) {
        // Delegates directly; the cached flags and scan data are not reset here.
        device.disconnect(status)
    }

    override suspend fun ledTestSuspend(): DeviceResult {
        // State is checked before power, so a busy device reports ERROR_NOT_READY even when power
        // is also low.
        if (state != DeviceState.IDLE) return DeviceResult(CommandStatus.ERROR_NOT_READY)
        if (!powerState) return DeviceResult(CommandStatus.ERROR_LOW_POWER)
        val success = device.feedbackTest()
        return if (!success) DeviceResult(CommandStatus.ERROR_INTERNAL)
        else DeviceResult(CommandStatus.SUCCESS)
    }

    override val supportedModes: Array<ScanMode>
        get() {
            // Reads the type live from the device; for SPECTROL this gives M0, M1 and M2, the only
            // modes getTileSpectralData can slice, so any other mode here would make
            // runFieldCalibrationSuspend reject every tile.
            return when (this.type) {
                DeviceType.SPECTROL -> arrayOf(ScanMode.M0, ScanMode.M1, ScanMode.M2)
                else -> arrayOf()
            }
        }

    override fun providesColor(reference: ReferenceWhite): Boolean {
        // Every reference white except NONE yields colour data.
        return reference != ReferenceWhite.NONE
    }

    override val supportedReferences: Array<ReferenceWhite>
        get() {
            // Rebuilt on each access in ReferenceWhite.entries order, with NONE left out.
            val supportedList = ArrayList<ReferenceWhite>()
            for (reference in ReferenceWhite.entries) {
                if (providesColor(reference)) supportedList.add(reference)
            }
            return supportedList.toTypedArray()
        }

    override suspend fun measureSuspend(modes: Array<ScanMode>): DeviceResult {
        if (state != DeviceState.IDLE) return DeviceResult(CommandStatus.ERROR_NOT_READY)

        // Filter incoming scan modes, and abort if the list is empty
        val filteredModes = modes.distinct()
        // distinct keeps first-occurrence order, so [M1, M1, M0] becomes [M1, M0]; an empty input
        // returns ERROR_INVALID_ARGUMENT before the device is touched.
        if (filteredModes.isEmpty()) return DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)

        // Abort if the device does not support a requested scan mode
        for (mode in filteredModes) {
            // All modes are checked before startScan, so one unsupported mode aborts without
            // scanning.
            if (!isModeSupported(mode)) return DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
        }

        // The raw status may be null, as the later status ?: 0 shows; commandStatus maps it to a
        // CommandStatus, and isScanCompleted decides whether spectral data is read.
        val status = device.startScan()
        val data = EnumMap<ScanMode, IMeasurementData>(ScanMode::class.java)
        val commandResult = IDeviceTypeB.commandStatus(status)
        // An incomplete scan returns the mapped status with no data and leaves lastScanTemperature
        // and the scan count unchanged.
        if (!IDeviceTypeB.isScanCompleted(status)) return DeviceResult(commandResult)

        // Read scan settings and temperature data, shared by all modes
        val deviceTypeBScanSettings = device.getScanSettings()
        val temperatureData = device.getTemperatureData()
        // Index 1 of the temperature data is the scan temperature. NaN marks it as
        // unavailable.
        val scanTemperatureValue = temperatureData?.get(1) ?: Float.NaN
        // Taken once from the cached value, so every mode's measurement carries the same reference
        // temperature.
        val referenceTemperatureValue = referenceTemperature
        // Scan settings index 2 is the temperature compensation flag and index 1 the field
        // calibration flag. A missing array means both are off.
        val tCompEnabled = (deviceTypeBScanSettings?.get(2) ?: 0.toByte()) > 0
        val tileEnabled = (deviceTypeBScanSettings?.get(1) ?: 0.toByte()) > 0

        // Populate a MeasurementData.SpectroL object for each requested measurement mode
        for (mode in filteredModes) {
            val spectralData = device.getSpectralData(mode)
            // A mode whose spectral data is null is left out of the map while the status stays
            // commandResult, so callers may get fewer entries than the modes they requested.
            if (spectralData != null) data[mode] = MeasurementData.SpectroL(status ?: 0, spectralData, mode, referenceTemperatureValue, scanTemperatureValue, tCompEnabled, tileEnabled)
        }
        // Update internal scan data
        val measurementList = data.values.toList()
        // EnumMap values follow ScanMode declaration order, so the measurement for the
        // last-declared returned mode supplies lastScanTemperature.
        if (measurementList.isNotEmpty()) this.lastScanTemperature = measurementList.last().tScan
        // Counts every completed scan, even one in which no mode produced data.
        this.deviceScanCount++
        return DeviceResult(commandResult, data)
    }

    override suspend fun runFieldCalibrationSuspend(tileString: String): DeviceResult {
        // Validates and attempts to import incoming tile string
        val tileBytes = getTileBytes(tileString)
        if (tileBytes == null) {
            Log.e("DriverSpectroL", "Tile string is not in a valid format")
            return DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)
        }

        // Loops through all internal scan modes and generates spectral data for each
        val referenceSpectralData = EnumMap<ScanMode, ISpectralData>(ScanMode::class.java)
        // Reference spectra are built for every supported mode; with M0, M1 and M2 this reads the
        // tile slices at byte offsets 70, 132 and 8.
        val distinctModes = supportedModes.distinct()
        for (mode in distinctModes) {
            val value = getTileSpectralData(tileBytes, mode)
            if (value == null) {
                Log.e("DriverSpectroL", "Tile string did not contain valid data for ${mode.fullName}")
                return DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)
            } else referenceSpectralData[mode] = value
        }

        // Cache current feedback settings, then disable device feedback
        val hapticEnabled = hapticFeedbackEnabled
        val rgbEnabled = rgbFeedbackEnabled
        val fieldCalibrationEnabled = fieldCalibrationEnabled
        var deviceResult = onFieldCalibrationStartSuspend()
        if (deviceResult.status != CommandStatus.SUCCESS) {
            Log.e("DriverSpectroL", "Error: Could not prepare for field calibration")
            // Preparation may have disabled some settings before failing; this call reapplies the
            // captured values.
            playScanFeedbackSuspend(deviceResult.status, rgbEnabled, hapticEnabled, fieldCalibrationEnabled)
            return deviceResult
        }

        // Complete a measurement with the device, now that feedback is disabled
        deviceResult = measureSuspend(supportedModes)
        if (deviceResult.status != CommandStatus.SUCCESS) {
            Log.e("DriverSpectroL", "Status ${deviceResult.status.name} during reference tile measurement")
            playScanFeedbackSuspend(deviceResult.status, rgbEnabled, hapticEnabled, fieldCalibrationEnabled)
            return deviceResult
        }

        /*
        Checks for invalid results:
        - Color delta of field calibration scan result exceeds supported threshold
        OR
        - 'Null' color data is provided in output
         */
        var maxDelta = 0.0
        var worstMode = ScanMode.NA
        // Expected and measured colours are compared under D50_2 per mode. With deltas 0.3, 1.2
        // and 0.6, maxDelta ends at 1.2 with the second mode as worstMode, and each measurement
        // receives its own delta through setTileDelta; if all deltas are 0, worstMode stays NA.
        for (mode in referenceSpectralData.keys) {
            val expectedColor = referenceSpectralData[mode]?.toColorData(ReferenceWhite.D50_2)
            if (expectedColor == null) {
                Log.e("DriverSpectroL", "Could not evaluate tile reference colour for ${mode.fullName}")
                playScanFeedbackSuspend(CommandStatus.ERROR_INTERNAL, rgbEnabled, hapticEnabled, fieldCalibrationEnabled)
                return DeviceResult(CommandStatus.ERROR_INTERNAL, deviceResult.measurements)
            }
            // A missing map, a missing mode entry or a null colour all end as ERROR_INTERNAL,
            // together with whatever measurements were returned.
            val returnedData = deviceResult.measurements?.get(mode)
            val returnedColor = returnedData?.toColorData(ReferenceWhite.D50_2)
            if (deviceResult.measurements == null || returnedData == null || returnedColor == null) {
                Log.e("DriverSpectroL", "Could not evaluate tile measured colour for ${mode.fullName}")
                playScanFeedbackSuspend(CommandStatus.ERROR_INTERNAL, rgbEnabled, hapticEnabled, fieldCalibrationEnabled)
                return DeviceResult(CommandStatus.ERROR_INTERNAL, deviceResult.measurements)
            }
            val difference = expectedColor.compareTo(returnedColor)
            if (difference > maxDelta) {
                maxDelta = difference
                worstMode = mode
            }
            (deviceResult.measurements?.get(mode) as? MeasurementData.SpectroL)?.setTileDelta(difference)
        }
        // Every feedback call after the delta check re-enables field calibration only when the
        // worst delta reaches 0.4, not the setting the user had before.
        val enableFieldCalibration = maxDelta >= 0.4
        // With the default limit of 5.0, a maxDelta of 1.2 goes on to the upload while 5.3 returns
        // ERROR_SCAN_DELTA; a delta exactly equal to the limit passes, because the test is strict.
        if (maxDelta > fieldCalibrationMaxDelta) {
            Log.e("DriverSpectroL", "Tile ${worstMode.fullName} measurement dE threshold exceeded ($maxDelta)")
            // No new tile data is uploaded, so the cached user setting is restored, as on the other
            // failures.
            playScanFeedbackSuspend(CommandStatus.ERROR_SCAN_DELTA, rgbEnabled, hapticEnabled, fieldCalibrationEnabled)
            return DeviceResult(CommandStatus.ERROR_SCAN_DELTA, deviceResult.measurements)
        }

        // Transmit new field calibration data to device
        for (mode in referenceSpectralData.keys) {
            // Each mode's reference spectrum goes under its own parameter key; any mode other than
            // M0 and M1, here M2, uses the fallback key.
            val key: Int = when (mode) {
                ScanMode.M0 -> 4359
                ScanMode.M1 -> 4360
                else -> 4356
            }
            val referenceData = referenceSpectralData[mode]
            val value = referenceData?.value
            // Eight batches per mode, each tagged with its index; the slice for each index comes
            // from the getSubset extension brought into scope from DriverMini3.
            for (index in 0..7) {
                // Slice reference data into subsets for upload
                val floatSubset = if (value != null) with(DriverMini3) { value.getSubset(index) } else null
                if (referenceData == null || value == null || floatSubset == null) {
                    Log.e("DriverSpectroL", "Error slicing tile value for device upload")
                    playScanFeedbackSuspend(CommandStatus.ERROR_INTERNAL, rgbEnabled, hapticEnabled, enableFieldCalibration)
                    return DeviceResult(CommandStatus.ERROR_INTERNAL, deviceResult.measurements)
                }

                // Upload batched data to device
                val parameter = DeviceParameter(
                    key.toShort(), // Stored on device based on the generated scan mode
                    0,
                    DataUtils.floatArrayToBytes(floatSubset)
                )
                // Any result other than true, including null, aborts the upload at that batch.
                val success = device.setParameterBatch(parameter, index.toByte())
                if (success != true) {
                    Log.e("DriverSpectroL", "Error when sending tile value subset $index for ${mode.fullName}")
                    playScanFeedbackSuspend(CommandStatus.ERROR_INTERNAL, rgbEnabled, hapticEnabled, enableFieldCalibration)
                    return DeviceResult(CommandStatus.ERROR_INTERNAL, deviceResult.measurements)
                }
            }
        }

        // Upload field calibration version based on incoming data
        val version = getTileVersion(tileBytes) ?: 0L
        val status = device.setParameter(DeviceParameter(4357, 0, DataUtils.longToBytes(version)))
        if (status != true) {
            Log.e("DriverSpectroL", "Error when sending tile version")
            playScanFeedbackSuspend(CommandStatus.ERROR_INTERNAL, rgbEnabled, hapticEnabled, enableFieldCalibration)
            return DeviceResult(CommandStatus.ERROR_INTERNAL, deviceResult.measurements)
        }

        // Play successful scan feedback
        playScanFeedbackSuspend(CommandStatus.SUCCESS, rgbEnabled, hapticEnabled, enableFieldCalibration)

        // Save current field calibration data on the device
        val timestamp = System.currentTimeMillis()
        val saveStatus = device.saveFieldCalibration(timestamp)
        if (saveStatus != true) {
            Log.e("DriverSpectroL", "Error when saving field calibration data")
            return DeviceResult(CommandStatus.ERROR_INTERNAL, deviceResult.measurements)
        }
        // Refreshes scan count, reference temperature and reference timestamp from the device
        // after the save.
        readDeviceParametersSuspend()
        return DeviceResult(CommandStatus.SUCCESS, deviceResult.measurements)
    }

    override suspend fun invalidateFieldCalibrationSuspend(): DeviceResult {
        // Not offered on this device; callers always get ERROR_NOT_SUPPORTED.
        return DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    override fun isTileStringValid(tileString: String): Boolean {
        // Checks only base64 decoding and the 194-byte length, not whether each mode's slice
        // yields 31 values.
        return getTileBytes(tileString) != null
    }

    internal suspend fun setBooleanParameterSuspend(enabled: Boolean, key: Short): DeviceResult {
        // Every setter fails with ERROR_NOT_READY unless the device is IDLE, including the calls
        // made from playScanFeedbackSuspend and onFieldCalibrationStartSuspend.
        if (state != DeviceState.IDLE) return DeviceResult(CommandStatus.ERROR_NOT_READY)
        val booleanParameter = DeviceParameter(
            key,
            0,
            DataUtils.booleanToBytes(enabled)
        )
        val status = device.setParameter(booleanParameter)
        // Null maps to ERROR_TIMEOUT and false to ERROR_INTERNAL. Only true updates a cache, and a
        // key outside the four known ones still returns SUCCESS without caching anything.
        return when (status) {
            null -> DeviceResult(CommandStatus.ERROR_TIMEOUT)
            false -> DeviceResult(CommandStatus.ERROR_INTERNAL)
            true -> {
                // Cache device parameter upon successful device update
                when (key) {
                    8708.toShort() -> cachedFieldCalibrationEnabled = enabled
                    8712.toShort() -> cachedTemperatureCompensationEnabled = enabled
                    8461.toShort() -> cachedHapticFeedbackEnabled = enabled
                    8462.toShort() -> cachedRgbFeedbackEnabled = enabled
                }
                DeviceResult(CommandStatus.SUCCESS)
            }
        }
    }

    /**
     * Runs in order: haptic off, field calibration off if it was on, scan-started event, then RGB
     * off. The first failure stops the sequence and is returned, and the later steps are not done.
     */
    internal suspend fun onFieldCalibrationStartSuspend(): DeviceResult {
        // Cache current feedback settings and disable during calibration scan.
        var result = setHapticFeedbackSuspend(false)
        if (result.status != CommandStatus.SUCCESS) {
            Log.e("DriverSpectroL", "Error: Encountered status ${result.status.name} when disabling haptic feedback in onFieldCalibrationStartSuspend()")
            return result
        }

        // Only disable field calibration if it is currently enabled
        if (fieldCalibrationEnabled) {
            result = setFieldCalibrationSuspend(false)
            if (result.status != CommandStatus.SUCCESS) {
                Log.e("DriverSpectroL", "Could not turn field calibration OFF")
                return result
            }
        }

        // Play the scan-started feedback event
        val feedbackResult = device.feedbackTest(DeviceTypeBFeedbackEvent.FEEDBACK_SCAN_STARTED)
        if (!feedbackResult) {
            Log.e("DriverSpectroL", "Error: Failed to play feedback event in onFieldCalibrationStartSuspend()")
            return DeviceResult(CommandStatus.ERROR_INTERNAL)
        }

        // Disable RGB feedback
        return setRgbFeedbackSuspend(false)
    }

    /**
     * Called after connect and after a field calibration save; a key that cannot be read is
     * skipped and keeps its earlier value.
     */
    suspend fun readDeviceParametersSuspend() {
        // Scan count, reference temperature and reference timestamp
        val getKeys = shortArrayOf(
            8195,
            4354,
            8194
        )
        for (key in getKeys) {
            val param = device.getParameter(DeviceParameter(key)) ?: continue
            when (param.key) {
                8195.toShort() -> this.deviceScanCount = param.intValue
                4354.toShort() -> this.referenceTemperatureRaw = param.shortValue
                8194.toShort() -> this.referenceTimestamp = param.longValue
            }
        }
    }

    companion object {

        /**
         * init compares the wrapped device's type against this value.
         */
        private val DEVICE_TYPE = DeviceType.SPECTROL

        /**
         * Returns the decoded tile only when it is exactly 194 bytes, which the offsets split as 8
         * version bytes followed by three 62-byte mode slices.
         */
        private fun getTileBytes(tileString: String): ByteArray? {
            // Base64.decode throws IllegalArgumentException on bad input; it is taken as null
            val tileBytes: ByteArray? = try {
                Base64.decode(tileString, Base64.NO_WRAP)
            } catch (e: IllegalArgumentException) {
                null
            }
            if (tileBytes == null) {
                Log.e("DriverSpectroL", "Could not decode tile byte data")
                return null
            }
            if (tileBytes.size != 194) {
                Log.e("DriverSpectroL", "Incorrect tile data length")
                return null
            }
            return tileBytes
        }

        /**
         * Copies one mode's 62-byte slice and turns it into 31 reflectance values. M2 reads bytes
         * 8 to 69, M0 bytes 70 to 131 and M1 bytes 132 to 193, and any other mode yields null.
         */
        private fun getTileSpectralData(tileBytes: ByteArray, mode: ScanMode): ISpectralData? {
            if (tileBytes.size != 194) return null
            val modeBytes = ByteArray(62)
            // Byte offset of each mode's reference data within the tile
            val offset = when (mode) {
                ScanMode.M0 -> 70
                ScanMode.M1 -> 132
                ScanMode.M2 -> 8
                else -> return null
            }
            tileBytes.copyInto(modeBytes, 0, offset, offset + 62)
            val values = DataUtils.bytesToShortArray(modeBytes)
            // 62 bytes give 31 shorts; any other count from DataUtils yields null.
            if (values.size != 31) return null
            // Unsigned 16-bit values scaled to the 0..1.2 reflectance range
            val reflectance = FloatArray(values.size) {
                // toUShort reads the raw value as unsigned, so -1 (65535) maps to 1.2 and -32768
                // (32768) to about 0.6.
                values[it].toUShort().toFloat() * 1.2f / 65535
            }
            // Wavelengths 400..700 nm in 10 nm steps
            val wavelengths = IntArray(31) { it * 10 + 400 }
            return SpectralData(wavelengths, reflectance, mode)
        }

        /**
         * Copies the first 8 bytes and converts them with DataUtils.bytesToLong; a tile of any
         * length other than 194 gives null.
         */
        private fun getTileVersion(tileBytes: ByteArray): Long? {
            if (tileBytes.size != 194) return null
            val versionBytes = ByteArray(8)
            tileBytes.copyInto(versionBytes, 0, 0, 8)
            return DataUtils.bytesToLong(versionBytes)
        }
    }

}
