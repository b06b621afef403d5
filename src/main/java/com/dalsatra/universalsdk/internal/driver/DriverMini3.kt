package com.dalsatra.universalsdk.internal.driver

import android.util.Base64
import android.util.Log

import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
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

import java.util.Date
import java.util.EnumMap

/**
 * This device driver is used for the [DeviceType.MINI3] device accessory [IDeviceTypeB] instance
 *
 * @property _fieldCalibrationMaxDelta is set to 5.0 for this device
 */
class DriverMini3(private val device: IDeviceTypeB) : IDriver {

    /** Device connection state */
    override val state
        get() = device.state

    // region Device Features

    override val permissionGranted: Boolean
        get() = device.permissionGranted

    /**
     * Returns true if the battery level is above 5 or external power is connected
     */
    override val powerState: Boolean
        get() = ((batteryLevel ?: 0) > IDriver.BATTERY_LEVEL_LOW) || extPowerState


    // endregion

    // region Back-End Properties ~ Live

    override val type
        get() = device.type

    override val note
        get() = device.note

    override val serialNumber
        get() = device.serialNumber

    override val firmwareVersion
        get() = device.firmwareVersion

    override val hardwareVersion
        get() = device.hardwareVersion

    override val softwareVersion
        get() = device.softwareVersion

    override val batteryLevel
        get() = device.batteryLevel

    override val extPowerState
        get() = device.extPowerState

    // endregion

    // region Back-End Properties ~ Stored

    override val scanTemperature
        get() = _scanTemperature ?: referenceTemperature

    /**
     * The raw value counts quarter degrees, so a raw 100 reads as 25.0. With no loaded value,
     * Short.MIN_VALUE yields -8192.0.
     */
    override val referenceTemperature
        get() = (_referenceTemperatureRaw ?: Short.MIN_VALUE) * 0.25f

    /**
     * With no loaded date this falls back to zero milliseconds, the epoch.
     */
    override val referenceDate
        get() = Date((_referenceDateMillis ?: 0L))

    override val scanCount
        get() = _scanCount

    // endregion

    // region Feature Properties ~ Static

    /**
     * For this device, field calibration is always supported
     */
    override val supportsFieldCalibration: Boolean
        get() = _supportsFieldCalibration

    /**
     * Field calibration is never reported as due for this device
     */
    override val fieldCalibrationDue: Boolean
        get() = false

    /**
     * See [IDriver.fieldCalibrationMaxDelta]
     */
    override var fieldCalibrationMaxDelta: Double
        get() = _fieldCalibrationMaxDelta
        set(value) {
            // The setter accepts any value, including negative ones or NaN, without checking.
            _fieldCalibrationMaxDelta = value
        }

    /**
     * Last known field calibration state of the device, false if unknown
     */
    override val fieldCalibrationEnabled
        get() = (_fieldCalibrationEnabled ?: false)

    /**
     * See [IDriver.setFieldCalibrationSuspend]
     */
    override suspend fun setFieldCalibrationSuspend(enabled: Boolean): DeviceResult {
        // This key must match the one read in connectSuspend and cached in
        // setBooleanParameterSuspend.
        return setBooleanParameterSuspend(enabled, 8708)
    }

    /**
     * For this device, temperature compensation is always supported
     */
    override val supportsTemperatureCompensation: Boolean
        get() = _supportsTemperatureCompensation

    /**
     * See [IDriver.temperatureCompensationEnabled]
     */
    override val temperatureCompensationEnabled
        get() = (_temperatureCompensationEnabled ?: false)

    /**
     * See [IDriver.setTemperatureCompensationSuspend]
     */
    override suspend fun setTemperatureCompensationSuspend(enabled: Boolean): DeviceResult {
        // This key must match the one read in connectSuspend and cached in
        // setBooleanParameterSuspend.
        return setBooleanParameterSuspend(enabled, 8712)
    }

    /**
     * See [IDriver.supportsHapticFeedback]
     */
    override val supportsHapticFeedback: Boolean
        get() = false

    /**
     * See [IDriver.hapticFeedbackEnabled]
     */
    override val hapticFeedbackEnabled: Boolean
        get() = false

    /**
     * See [IDriver.setHapticFeedbackSuspend]
     */
    override suspend fun setHapticFeedbackSuspend(enabled: Boolean): DeviceResult {
        // Haptic feedback is never available, so this reports not supported without contacting the
        // device.
        return DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    /**
     * For this device, RGB feedback is always supported
     */
    override val supportsRgbFeedback: Boolean
        get() = _supportsRgbFeedback

    /**
     * See [IDriver.rgbFeedbackEnabled]
     */
    override val rgbFeedbackEnabled
        get() = (_rgbFeedbackEnabled ?: false)

    /**
     * See [IDriver.setRgbFeedbackSuspend]
     */
    override suspend fun setRgbFeedbackSuspend(enabled: Boolean): DeviceResult {
        // This key must match the one read in connectSuspend and cached in
        // setBooleanParameterSuspend.
        return setBooleanParameterSuspend(enabled, 8462)
    }

    /**
     * See [IDriver.connectSuspend]
     */
    override suspend fun connectSuspend(listener: OnInternalStateChangeListener): Boolean {

        // the parameters to be loaded: field calibration, temperature compensation, RGB feedback
        val paramCodes = shortArrayOf(
            8708,
            8712,
            8462
        )

        // connect and load permissions and features
        return if (device.connect(listener)) {

            // some of these features or permissions can be absent, which will cause null values
            for (paramCode in paramCodes) {

                // A parameter the device does not return is skipped. Its field stays null and its
                // getter reports false.
                val loaded = device.getParameter(IDeviceTypeB.DeviceParameter(paramCode)) ?: continue
                val value = loaded.booleanValue

                // The keys here must match those used by the setters and
                // setBooleanParameterSuspend, or a loaded state is silently dropped.
                when (loaded.key) {
                    8708.toShort() -> {
                        _fieldCalibrationEnabled = value
                    }
                    8712.toShort() -> {
                        _temperatureCompensationEnabled = value
                    }
                    8462.toShort() -> {
                        _rgbFeedbackEnabled = value
                    }
                }
            }
            // Stored parameters are read only after a successful connect, so a failed connect
            // leaves the scan count and reference values untouched.
            loadParameters()
            true
        }
        // not successful
        else {
            false
        }
    }

    /**
     * See [IDriver.disconnect]
     */
    override fun disconnect(status: DeviceStatus) {

        device.disconnect(status)
    }

    /**
     * See [IDriver.ledTestSuspend]
     */
    override suspend fun ledTestSuspend(): DeviceResult {

        // refuse command if not "idle"
        if (state != DeviceState.IDLE) {
            // Readiness is checked before power, so a busy device reports not ready even when
            // power is also low.
            return DeviceResult(CommandStatus.ERROR_NOT_READY)
        }

        // refuse command on low power
        if (!powerState) {
            return DeviceResult(CommandStatus.ERROR_LOW_POWER)
        }

        // send the command
        val sent = device.feedbackTest()

        // the command was a success
        return if (sent) {
            DeviceResult(CommandStatus.SUCCESS)
        }
        // the command failed
        else {
            DeviceResult(CommandStatus.ERROR_INTERNAL)
        }
    }

    // endregion

    // region Primary Functions

    /**
     * See [IDriver.supportedModes]
     */
    override val supportedModes: Array<ScanMode>
        get() = when (type) {
            // Only M2 is offered, and any other device type would get an empty list.
            DeviceType.MINI3 -> listOf(ScanMode.M2)
            else -> emptyList<ScanMode>()
        }.toTypedArray()

    /**
     * Colour data is available for every reference white except [ReferenceWhite.NONE]
     */
    override fun providesColor(reference: ReferenceWhite): Boolean {
        // Every reference white except NONE yields colour, and supportedReferences is derived from
        // this rule.
        return reference != ReferenceWhite.NONE
    }

    /**
     * See [IDriver.supportedReferences]
     */
    override val supportedReferences: Array<ReferenceWhite>
        get() = ReferenceWhite.entries.filter { providesColor(it) }.toTypedArray()

    /**
     * See [IDriver.measureSuspend]
     */
    override suspend fun measureSuspend(
        modes: Array<ScanMode>
    ): DeviceResult {

        // refuse command if not "idle"
        if (state != DeviceState.IDLE) {
            // Scanning is refused unless the device is idle, and no state changes in that case.
            return DeviceResult(CommandStatus.ERROR_NOT_READY)
        }

        // they can't be the same
        val list = modes.distinct()
        // Duplicate modes are removed first. An empty request is refused before any scan starts.
        if (list.isEmpty()) {
            return DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)
        }

        // cannot fulfill any of the requests
        for (mode in list) {
            // One unsupported mode rejects the whole request, and no partial scan is made.
            if (!isModeSupported(mode)) {
                return DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
            }
        }

        // initialize return values
        val measurements = EnumMap<ScanMode, IMeasurementData>(ScanMode::class.java)

        // perform the scan
        val scanResult = device.startScan()
        val scanStatus = IDeviceTypeB.commandStatus(scanResult)

        // scan failed
        if (!IDeviceTypeB.isScanCompleted(scanResult)) {
            return DeviceResult(scanStatus)
        }

        // scan successful -- get and return available data
        val scanSettings = device.getScanSettings()
        val tempData = device.getTemperatureData()

        // finally, parse all available spectral
        // information returned by the scan
        for (mode in list) {

            // the spectral data may be absent
            val spectralData = device.getSpectralData(mode)
            if (spectralData != null) {
                // A null scan result is stored as calibration flags 0, and missing temperature
                // data becomes NaN rather than a reading.
                measurements[mode] = MeasurementData.Mini3(
                    status = scanResult ?: 0,
                    scanBytes = spectralData,
                    tRef = referenceTemperature,
                    tScan = tempData?.get(0) ?: Float.NaN,
                    tCompEnabled = (scanSettings?.get(2) ?: 0) > 0,
                    tileEnabled = (scanSettings?.get(1) ?: 0) > 0
                )
            }
        }

        // store the last retrieved sensor temperature value
        val measurementList = measurements.values.toList()
        if (measurementList.isNotEmpty()) {
            // EnumMap iterates in enum order, so the kept temperature comes from the last mode
            // with data. If no mode returned data, the previous value stays.
            _scanTemperature = measurementList.last().tScan
        }

        // increment the scan count
        _scanCount += 1

        // return the measurements map
        return DeviceResult(scanStatus, measurements)
    }

    /**
     * This function evaluates the dE of the measured MI tile and compares it with a threshold, to
     * determine if field calibration should be enabled for this device
     *
     * @param tileString is a BASE-64 string that contains the tile reference data.
     * @return the result of the evaluation procedure, along with any measurements performed.
     */
    override suspend fun runFieldCalibrationSuspend(tileString: String): DeviceResult {

        // decode the byte data contained in the BASE-64 string and validate
        val tileBytes = getTileBytes(tileString)
        if (tileBytes == null) {
            Log.e("DriverMini3", "Tile string is not in a valid format")
            return DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)
        }

        // get the spectral data contained in the tile string, as the reference
        val tileSpectrum = getTileSpectralData(tileBytes)
        if (tileSpectrum == null) {
            Log.e("DriverMini3", "Tile string did not contain valid data")
            return DeviceResult(CommandStatus.ERROR_INVALID_ARGUMENT)
        }

        // disable field calibration in order to avoid influencing result
        if (fieldCalibrationEnabled) {
            // The tile scan must run uncorrected, or the delta would measure the old correction
            // rather than the raw sensor.
            val setResult = setFieldCalibrationSuspend(false)
            if (setResult.status != CommandStatus.SUCCESS) {
                Log.e("DriverMini3", "Could not turn field calibration OFF")
                return DeviceResult(setResult.status)
            }
        }

        // scan the tile and evaluate the delta
        val scan = measureSuspend(arrayOf(ScanMode.M2))
        if (scan.status != CommandStatus.SUCCESS) {
            Log.e("DriverMini3", "Status ${scan.status.name} during reference tile measurement")
            // The failed scan result is passed through as is, with its own status and any
            // measurements.
            return scan
        }

        // evaluate the reference colour and the measured colour
        val whiteRef = ReferenceWhite.D50_2
        // Both colours use D50 at 2 degrees, so the delta compares like with like.
        val cColourRef = tileSpectrum.toColorData(whiteRef)
        if (cColourRef == null) {
            Log.e("DriverMini3", "Could not evaluate tile reference colour")
            return DeviceResult(CommandStatus.ERROR_INTERNAL, scan.measurements)
        }
        val cColourMeas = scan.measurements?.get(ScanMode.M2)?.toColorData(whiteRef)
        if (cColourMeas == null) {
            Log.e("DriverMini3", "Could not evaluate tile measured colour")
            return DeviceResult(CommandStatus.ERROR_INTERNAL, scan.measurements)
        }

        // evaluate the delta
        val tileDelta = (cColourRef.compareTo(cColourMeas))
        // At or above 0.4 field calibration is switched on, and below it switched off. Over
        // fieldCalibrationMaxDelta it stays off, because no new tile data is uploaded then.
        val shouldUseDME = tileDelta >= DriverMini3.DME_THRESHOLD && tileDelta <= fieldCalibrationMaxDelta
        val dMeas = scan.measurements?.get(ScanMode.M2)
        // The delta is attached only when the measurement is a Mini3 type. Other types keep no
        // delta.
        if (dMeas is MeasurementData.Mini3) {
            dMeas.setTileDelta(tileDelta)
        }

        // update whether field correction should be used or not
        val setResult = setFieldCalibrationSuspend(shouldUseDME)
        if (setResult.status != CommandStatus.SUCCESS) {
            Log.e("DriverMini3", "Could not turn field calibration ON")
            return DeviceResult(setResult.status, scan.measurements)
        }

        // the measured delta must not exceed the maximum allowed delta
        if (tileDelta > fieldCalibrationMaxDelta) {
            // Exceeding the maximum stops before any tile data is uploaded, so the device keeps
            // its previous reference values.
            Log.e("DriverMini3", "Tile measurement dE threshold exceeded ($tileDelta)")
            return DeviceResult(CommandStatus.ERROR_SCAN_DELTA, scan.measurements)
        }

        // upload the tile reference values in batches
        for (c in 0 until DriverMini3.BULK_UPLOAD_SETS) {

            // Null here means the tile spectrum is not 31 values long or the index is out of
            // range.
            val slice = tileSpectrum.value.getSubset(c)
            if (slice == null) {
                Log.e("DriverMini3", "Error slicing tile value for device upload")
                return DeviceResult(CommandStatus.ERROR_INTERNAL, scan.measurements)
            }

            // each slice is uploaded with a batch index increasing up to the total number of batches
            val params = IDeviceTypeB.DeviceParameter(
                4356, 0, DataUtils.floatArrayToBytes(slice)
            )
            // Batch indices run from 0 to 7 and fit a byte without overflow.
            val batch = c.toByte()
            val uploaded = device.setParameterBatch(params, batch)
            // A null reply counts as failure here, the same as an explicit false.
            if (uploaded != true) {
                Log.e("DriverMini3", "Error when sending tile value subset $c")
                return DeviceResult(CommandStatus.ERROR_INTERNAL, scan.measurements)
            }
        }

        // once the value is uploaded, set the user version as well
        val userVersion = getTileVersion(tileBytes)
        // A missing version is sent as 0.
        val versionSent = device.setParameter(
            IDeviceTypeB.DeviceParameter(4357, 0, DataUtils.longToBytes(userVersion ?: 0L))
        )
        if (versionSent != true) {
            Log.e("DriverMini3", "Error when sending tile version")
            return DeviceResult(CommandStatus.ERROR_INTERNAL, scan.measurements)
        }

        // then, save the field correction factors
        val saved = device.saveFieldCalibration(System.currentTimeMillis())
        if (saved != true) {
            Log.e("DriverMini3", "Error when saving field calibration data")
            return DeviceResult(CommandStatus.ERROR_INTERNAL, scan.measurements)
        }

        // sync flash and reload parameters
        val syncCode = (8708.toUShort() and 0xFF00.toUShort()).toShort()
        device.syncFlash(syncCode)
        // Reloading refreshes the scan count and reference values after the flash write.
        loadParameters()
        return DeviceResult(CommandStatus.SUCCESS, scan.measurements)
    }

    /**
     * For this device, invalidating the field calibration is not supported
     */
    override suspend fun invalidateFieldCalibrationSuspend(): DeviceResult {
        // No device command is sent, and the stored calibration stays in place.
        return DeviceResult(CommandStatus.ERROR_NOT_SUPPORTED)
    }

    /**
     * See [IDriver.isTileStringValid]
     */
    override fun isTileStringValid(tileString: String): Boolean {
        // Validity here means only that the string decodes to exactly 70 bytes.
        return getTileBytes(tileString) != null
    }

    // endregion

    // region Helper Functions

    /**
     * Sets a boolean parameter and updates local variables if it was
     * successfully sent
     * @param flag is the state to which the setting should be set
     * @param key is the parameter key to modify
     */
    internal suspend fun setBooleanParameterSuspend(
        flag: Boolean,
        key: Short
    ): DeviceResult {

        // refuse command if device not ready
        if (state != DeviceState.IDLE) {
            // Setters share this guard, so changing a setting during a scan fails without
            // contacting the device.
            return DeviceResult(CommandStatus.ERROR_NOT_READY)
        }

        // construct command
        val params = IDeviceTypeB.DeviceParameter(
            key,
            0,
            DataUtils.booleanToBytes(flag)
        )

        // send the command
        return when (device.setParameter(params)) {
            // The device answer has three outcomes. Only true updates the cached flag, while false
            // and null (no reply) leave the cache unchanged.
            true -> {
                // sent successfully -> response represents state in device
                when (key) {
                    8708.toShort() ->
                        _fieldCalibrationEnabled = flag
                    8712.toShort() ->
                        _temperatureCompensationEnabled = flag
                    8462.toShort() ->
                        _rgbFeedbackEnabled = flag
                    else -> {}
                }
                DeviceResult(CommandStatus.SUCCESS)
            }
            false -> {
                // the device did not accept the command
                DeviceResult(CommandStatus.ERROR_INTERNAL)
            }
            null -> {
                // no response from the device
                DeviceResult(CommandStatus.ERROR_TIMEOUT)
            }
        }
    }

    /**
     * Loads non-generic parameters as necessary for performing measurements
     */
    private suspend fun loadParameters() {

        // the parameters to be loaded: scan count, reference temperature, reference date
        val params = listOf(
            IDeviceTypeB.DeviceParameter(8195),
            IDeviceTypeB.DeviceParameter(4354),
            IDeviceTypeB.DeviceParameter(8194)
        )
        // load parameters from the device
        for (param in params) {

            // some of these can be absent, which will cause null values
            val loaded = device.getParameter(param) ?: continue

            when (loaded.key) {

                8195.toShort() -> {
                    // The device's count replaces the locally incremented one, so the two stay in
                    // step after a reload.
                    _scanCount = loaded.intValue
                }

                4354.toShort() -> {
                    _referenceTemperatureRaw = loaded.shortValue
                }

                8194.toShort() -> {
                    _referenceDateMillis = loaded.longValue
                }
            }
        }
    }

    // endregion

    // region Companion Object

    companion object {

        /**
         * [deviceType] the device type supported by this driver
         */
        private val deviceType = DeviceType.MINI3

        /**
         * [DME_THRESHOLD] the MI tile delta at or above which field calibration is enabled
         */
        private const val DME_THRESHOLD = 0.4
        const val BULK_UPLOAD_SETS = 8

        /**
         * Checks a string for validity and returns byte values
         * @param tile the BASE-64 encoded String
         * @return the corresponding tile values, or null if validation failed
         */
        private fun getTileBytes(tile: String): ByteArray? {

            // the decoded bytes must be of fixed length
            (try {
                Base64.decode(tile, Base64.NO_WRAP)
            } catch (e: IllegalArgumentException) {
                null
            }).also {
                return when {
                    // failed to decode the string (not base-64 encoded?)
                    it == null -> {
                        // A decoding failure is logged here and reported as null, with no
                        // exception thrown.
                        Log.e("DriverMini3", "Could not decode tile byte data")
                        null
                    }

                    // validate tile length, which should be exactly 70 (8 bytes version + 62
                    // bytes of spectral data)
                    it.size != 70 -> {
                        Log.e("DriverMini3", "Incorrect tile data length")
                        null
                    }

                    else -> {
                        return it
                    }
                }
            }
        }

        /**
         * Parses the 62 bytes following the version into spectral data of 31 values, starting
         * at 400nm in steps of 10nm (up to 700nm).
         */
        private fun getTileSpectralData(
            tile: ByteArray
        ): ISpectralData? {

            // invalid input
            if (tile.size != 70) {
                // The caller already checked the length, but this function repeats the check so it
                // holds on its own.
                return null
            }

            // copy the 62 bytes of data following the 8 byte version
            val tData = ByteArray(size = 62)
            tile.copyInto(
                destination = tData,
                destinationOffset = 0,
                startIndex = 8
            )

            // each value is an unsigned 16-bit integer scaled to the range 0..1
            val tf = DataUtils.bytesToShortArray(tData).map {
                // Converting through UShort keeps raw values above 32767 positive before scaling:
                // 65535 gives 1.0, 32768 gives about 0.50001 and 0 gives 0.0.
                it.toUShort().toFloat() * 1f / 65535
            }.toFloatArray()

            // validate the array lengths and return the initialized spectral data
            return when {
                // The 62 bytes give 31 shorts, one for each wavelength from 400 to 700 nm in steps
                // of 10.
                tf.size != 31 -> null
                else -> {
                    SpectralData(
                        mode = ScanMode.M2,
                        lambda = IntArray(size = 31) { b ->
                            400 + (10 * b)
                        },
                        value = tf
                    )
                }
            }
        }

        /**
         * The version is stored as a 64-bit integer value in the first 8 bytes of the tile data
         */
        private fun getTileVersion(tile: ByteArray): Long? {

            // invalid input
            if (tile.size != 70) {
                // Input of the wrong length gives null, which the upload then sends as version 0.
                return null
            }

            // read the user version integer value
            val tData = ByteArray(size = 8).also {
                tile.copyInto(
                    destination = it,
                    endIndex = 8
                )
            }
            // The first 8 bytes are read as one 64-bit value. The byte order is whatever
            // DataUtils.bytesToLong uses.
            return DataUtils.bytesToLong(tData)
        }

        /**
         * Each slice for the upload holds 4 values. This method returns the slice at the given
         * index, padded with zeros at the end of the data.
         */
        internal fun FloatArray.getSubset(
            index: Int
        ): FloatArray? {

            // validate argument(s) and stream length
            if (this.size != 31 || index >= DriverMini3.BULK_UPLOAD_SETS) {
                // Only a 31-value spectrum is accepted, and indices from BULK_UPLOAD_SETS upward
                // give null.
                return null
            }

            // the start- and endIndex are expectedly a function of the batch
            // size, but the tail end of the range can be shortened to prevent
            // going out of bounds

            val iStart = index * 4
            // Eight batches of four give 32 slots for 31 values, so the last batch is cut short:
            // index 7 starts at 28, the end is clamped from 32 to 31, and one zero pads the slice.
            val iEnd = (iStart + 4).let {
                when {
                    it < this.size ->
                        it
                    else ->
                        this.size
                }
            }

            // extract the correct range
            return FloatArray(size = 4).also {
                for (i in 0 until 4) {
                    it[i] = 0f
                }
                // A shortened final range fills only the start of the 4-slot array, and the rest
                // stays zero.
                this.sliceArray(iStart until iEnd).copyInto(it)
            }
        }

        // endregion
    }

    // region Live Data

    /**
     * [_scanCount] is updated whenever a measurement is successfully performed
     * or when the extended parameters are loaded from the device
     */
    private var _scanCount = 0

    /**
     * [_referenceDateMillis] the reference date loaded from the device
     */
    private var _referenceDateMillis: Long? = null

    /**
     * [_referenceTemperatureRaw] the raw reference temperature loaded from the device
     */
    private var _referenceTemperatureRaw: Short? = null

    // region Software Flags

    /**
     * [_supportsFieldCalibration] see [supportsFieldCalibration]
     */
    private val _supportsFieldCalibration: Boolean

    /**
     * [_fieldCalibrationEnabled] updated through [setBooleanParameterSuspend] to manually
     * track changes on the state of a flag internal to the device
     */
    private var _fieldCalibrationEnabled: Boolean? = null

    /**
     * [_fieldCalibrationMaxDelta] see [fieldCalibrationMaxDelta]
     */
    private var _fieldCalibrationMaxDelta: Double

    /**
     * [_supportsTemperatureCompensation] see [supportsTemperatureCompensation]
     */
    private val _supportsTemperatureCompensation: Boolean

    /**
     * [_temperatureCompensationEnabled] see [temperatureCompensationEnabled]
     */
    private var _temperatureCompensationEnabled: Boolean? = null

    /**
     * [_supportsRgbFeedback] see [supportsRgbFeedback]
     */
    private val _supportsRgbFeedback: Boolean

    /**
     * [_rgbFeedbackEnabled] see [rgbFeedbackEnabled]
     */
    private var _rgbFeedbackEnabled: Boolean? = null

    /**
     * [_scanTemperature] is updated when a scan is performed and captures the internal
     * temperature of the sensor
     */
    private var _scanTemperature: Float? = null

    // endregion

    // region Initializer

    init {

        // Construction fails for any device type other than MINI3, so every getter can assume a
        // MINI3.
        if (device.type == deviceType) {
            // since we know the device type in advance, we can initialize class
            // specific properties to always return the same value without
            // needing to examine the device state
            _supportsFieldCalibration = true
            // The default of 5.0 can be replaced through fieldCalibrationMaxDelta.
            _fieldCalibrationMaxDelta = 5.0
            _supportsTemperatureCompensation = true
            _supportsRgbFeedback = true
        }
        else {
            throw IllegalArgumentException(
                "Class ${DriverMini3::class.java.simpleName} only supports " +
                        "${deviceType.fullName} devices")
        }
    }

    // endregion
}
