package com.dalsatra.universalsdk.internal.device

import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.internal.DataUtils
import com.dalsatra.universalsdk.internal.ScanModeLegacy

/**
 * Devices of type B run scans themselves and answer with a scan status byte; the type A drivers
 * build the same byte for their scans. The commands with a "Legacy" suffix are the scan protocol
 * of firmware that [usesLegacyMode].
 */
interface IDeviceTypeB : IDeviceCommon {

    /** The commands of the type B protocol; [value] is the first byte of a command */
    enum class CommandTypeB(val value: Byte) {
        /**
         * Each value is the first byte sent, so changing one breaks the protocol.
         */
        DEVICE_UNLOCK(0x01),
        GET_PARAMETER(0x02),
        SET_PARAMETER(0x03),
        SET_PARAMETER_BATCH(0x04),
        SYNC_FLASH(0x05),
        FEEDBACK_TEST(0x06),
        /**
         * The legacy commands 0x10..0x14 mirror 0x20..0x24 one for one, for example
         * START_SCAN_LEGACY 0x10 and START_SCAN 0x20. MINI_SAVE_FIELD_CAL has no legacy
         * counterpart.
         */
        START_SCAN_LEGACY(0x10),
        GET_SPECTRAL_DATA_LEGACY(0x11),
        GET_TEMPERATURE_DATA_LEGACY(0x12),
        GET_SCAN_SETTINGS_LEGACY(0x13),
        SPECTRO_FIELD_CAL_LEGACY(0x14),
        START_SCAN(0x20),
        GET_SPECTRAL_DATA(0x21),
        GET_TEMPERATURE_DATA(0x22),
        GET_SCAN_SETTINGS(0x23),
        SPECTRO_FIELD_CAL(0x24),
        MINI_SAVE_FIELD_CAL(0x25),
    }

    /** The feedback (LED, RGB, haptic) events a device plays on [feedbackTest] */
    enum class DeviceTypeBFeedbackEvent(val value: Byte) {
        /**
         * The value is the event byte the device receives.
         */
        FEEDBACK_TEST(0x00),
        FEEDBACK_SCAN_STARTED(0x01),
        FEEDBACK_SCAN_SUCCESS(0x02),
        FEEDBACK_SCAN_ERROR(0x03),
    }

    /**
     * A device parameter: its [key], an optional [index] and the [rawValue] bytes as the device
     * stores them (little endian). The numeric values read the raw bytes padded with zeros.
     */
    class DeviceParameter(val key: Short, val index: Short? = null, val rawValue: ByteArray? = null) {
        /**
         * copyOf pads with zeros or cuts to size. So raw bytes 0xFF 0xFF read as -1 for shortValue
         * but 65535 for intValue, since there is no sign extension. Longer arrays lose their high
         * bytes.
         */
        private fun bytes(size: Int) = (rawValue ?: ByteArray(0)).copyOf(size)
        val byteValue: Byte get() = DataUtils.bytesToByte(rawValue)
        /**
         * Any nonzero byte counts as true, not only 1.
         */
        val booleanValue: Boolean get() = byteValue.toInt() != 0
        val shortValue: Short get() = DataUtils.bytesToShort(bytes(Short.SIZE_BYTES))
        val intValue: Int get() = DataUtils.bytesToInt(bytes(Int.SIZE_BYTES))
        val longValue: Long get() = DataUtils.bytesToLong(bytes(Long.SIZE_BYTES))
        /**
         * A null rawValue reads as an empty array here and below.
         */
        val stringValue: String get() = DataUtils.bytesToString(rawValue ?: ByteArray(0))
        val hexStringValue: String get() = DataUtils.bytesToHexString(rawValue ?: ByteArray(0))
    }

    /** True when the scan commands of the legacy protocol must be used */
    val usesLegacyMode: Boolean

    /** A tile key is the last five characters (letters or digits) of the tile serial number */
    fun isTileKeyValid(tileKey: String): Boolean =
        tileKey.length == 5 && tileKey.all { it in '0'..'9' || it in 'A'..'Z' || it in 'a'..'z' }

    suspend fun feedbackTest(id: DeviceTypeBFeedbackEvent = DeviceTypeBFeedbackEvent.FEEDBACK_TEST): Boolean
    suspend fun getParameter(param: DeviceParameter): DeviceParameter?
    suspend fun setParameter(param: DeviceParameter): Boolean?
    /** Writes the 16 bytes of [param] as batch [offset] of its key */
    suspend fun setParameterBatch(param: DeviceParameter, offset: Byte): Boolean?
    /** Writes the parameters to flash: those of the group of [key], or all */
    suspend fun syncFlash(key: Short? = null): Boolean?
    suspend fun startScanLegacy(mode: ScanModeLegacy = ScanModeLegacy.NA): Byte?
    suspend fun startScan(): Byte?
    suspend fun getSpectralDataLegacy(): ByteArray?
    suspend fun getSpectralData(mode: ScanMode): ByteArray?
    suspend fun getTemperatureDataLegacy(): FloatArray?
    suspend fun getTemperatureData(): FloatArray?
    suspend fun getScanSettingsLegacy(): ByteArray?
    suspend fun getScanSettings(): ByteArray?
    suspend fun spectroFieldCalibrationLegacy(tileKey: String): Byte?
    suspend fun spectroFieldCalibration(tileKey: String): Byte?
    /** Saves the uploaded tile reference as the field calibration made at [time] */
    suspend fun saveFieldCalibration(time: Long): Boolean?

    companion object {
        /** Unlock codes of the application and of the debug (USB) level */
        val UNLOCK_APPLICATION = byteArrayOf(0x55, 0x4E, 0x4C, 0x4B)
        val UNLOCK_DEBUG = byteArrayOf(0x44, 0x42, 0x47, 0x55)

        // None of these types appears in IDeviceTypeA.isCompatible.
        fun isCompatible(type: DeviceType): Boolean = when (type) {
            DeviceType.MINI3, DeviceType.SPECTRO2, DeviceType.SPECTROL -> true
            else -> false
        }

        /** Status bit: the scan completed and its data can be read */
        const val SCAN_STATUS_COMPLETED = 0x01

        /** Status bit: ambient light reached the sensor during the scan */
        const val SCAN_STATUS_AMBIENT_LIGHT = 0x10

        /**
         * The command status of a scan status byte; null (no answer) is a timeout.
         */
        fun commandStatus(status: Byte?): CommandStatus {
            // toInt sign-extends a byte such as 0x81, but the bit tests below only look at 0x01
            // and 0x10.
            val flags = status?.toInt() ?: return CommandStatus.ERROR_TIMEOUT
            return when {
                // Ambient light is checked first, so 0x11 is an error even though the scan
                // completed.
                flags and SCAN_STATUS_AMBIENT_LIGHT != 0 -> CommandStatus.ERROR_AMBIENT_LIGHT
                flags and SCAN_STATUS_COMPLETED != 0 -> CommandStatus.SUCCESS
                else -> CommandStatus.ERROR_INTERNAL
            }
        }

        // Ignores the ambient bit: 0x11 counts as completed here while commandStatus returns
        // ERROR_AMBIENT_LIGHT.
        fun isScanCompleted(status: Byte?): Boolean =
            status != null && status.toInt() and SCAN_STATUS_COMPLETED != 0
    }
}
