/*
 * Implements a type-B device command protocol over a USB serial link. Each operation builds a
 * frame of one command byte plus optional key, index, value or string bytes, and sends it through
 * the inherited serialWriteWithResponse. The reply comes back raw, as its first byte, or as a
 * signed-byte boolean. connect must run first, in this order: base connect, type check, unlock,
 * identity parameters, authorization on the IO dispatcher, then version parameters. The non-legacy
 * scan, spectral, temperature, settings and calibration calls return null without sending anything
 * when usesLegacyMode is true.
 */
package com.dalsatra.universalsdk.internal.device

import android.content.Context
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.internal.DataUtils
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.ScanModeLegacy
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB.CommandTypeB
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB.DeviceParameter
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB.DeviceTypeBFeedbackEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/**
 * Adds only the protocol layer; the port and state handling come from UsbDeviceCommon, and every
 * command goes through its serialWriteWithResponse.
 */
internal class UsbDeviceTypeB(
    context: Context,
    serialDriver: UsbSerialDriver,
    type: DeviceType
) : UsbDeviceCommon(context, serialDriver, type),
    IDeviceTypeB {

    /**
     * True only for SPECTRO2 with firmware major below 2, for example major 1. In that case
     * startScan and the other non-legacy methods return null, so callers must pick the Legacy
     * variant. For all other types this is always false.
     */
    override val usesLegacyMode: Boolean
        get() = type == DeviceType.SPECTRO2 && firmwareVersion.major < 2

    /**
     * Each failure after the base connect calls disconnect with its own status and returns false,
     * so the caller can tell incompatibility, unlock failure and authorization failure apart.
     */
    override suspend fun connect(listener: OnInternalStateChangeListener): Boolean {
        if (!super.connect(listener))
            return false

        // The type is rejected before any command is sent to it.
        if(!IDeviceTypeB.isCompatible(type)) {
            disconnect(DeviceStatus.ERROR_UNSUPPORTED_DEVICE)
            return false
        }

        // check unlock; a missing response counts as failure
        if((unlock() ?: 0x00.toByte()) == 0x00.toByte()) {
            disconnect(DeviceStatus.ERROR_INTERNAL)
            return false
        }

        // Both branches read 0x2103 into noteValue. SPECTRO2 reads its serial from 0x2104 as a
        // string, while other types read 0x2102 as a hex string.
        val parameters =
            if(type == DeviceType.SPECTRO2) listOf(
                DeviceParameter(0x2103.toShort()),
                DeviceParameter(0x2104.toShort())
            )
            else listOf(
                DeviceParameter(0x2103.toShort()),
                DeviceParameter(0x2102.toShort())
            )

        // populate device info
        for(parameter in parameters) {
            // A null result (no response) is skipped and leaves the field unchanged. It does not
            // fail the connection.
            val result = getParameter(parameter)
            result?.let {
                when(it.key) {
                    0x2103.toShort() ->
                        noteValue = result.stringValue
                    0x2102.toShort() ->
                        serialNumberValue = result.hexStringValue
                    0x2104.toShort() ->
                        serialNumberValue = result.stringValue
                }
            }
        }

        // authorize device
        val result = withContext(Dispatchers.IO) {
            // Authorization runs on Dispatchers.IO. ConnectIoContinuation gets this device and the
            // coroutine scope, and a false result ends the connection as ERROR_UNAUTHORIZED.
            ConnectIoContinuation(this@UsbDeviceTypeB).invoke(this)
        }
        if(!result) {
            disconnect(DeviceStatus.ERROR_UNAUTHORIZED)
            return false
        }

        // The advanced info is read only after authorization has succeeded. The results fill
        // hardwareVersion, firmwareVersion and softwareVersion.
        val advancedParameters = listOf(
            DeviceParameter(0xC002.toShort()),
            DeviceParameter(0xC003.toShort()),
            DeviceParameter(0xC004.toShort())
        )

        // populate advanced device info
        for(parameter in advancedParameters) {
            // As above, missing replies are skipped. connect still returns true even if a version
            // field stays unset.
            val result = getParameter(parameter)
            result?.let {
                when(it.key) {
                    0xC002.toShort() ->
                        hardwareVersionValue = result.stringValue
                    0xC003.toShort() ->
                        firmwareVersionValue = result.stringValue
                    0xC004.toShort() ->
                        softwareVersionValue = result.stringValue
                }
            }
        }

        return true
    }

    /**
     * The frame is the unlock command byte followed by IDeviceTypeB.UNLOCK_DEBUG. A missing or
     * empty reply gives null, which connect treats like a 0x00 reply.
     */
    override suspend fun unlock(): Byte? {
        val outputBuffer = ByteArrayOutputStream()
        DataUtils.writeBytesToStream(
            byteArrayOf(CommandTypeB.DEVICE_UNLOCK.value),
            outputBuffer
        )
        DataUtils.writeBytesToStream(IDeviceTypeB.UNLOCK_DEBUG, outputBuffer)
        val command = outputBuffer.toByteArray()

        val response = serialWriteWithResponse(command)
        if(response == null || response.isEmpty())
            return null
        return response[0]
    }

    override suspend fun feedbackTest(
        id: DeviceTypeBFeedbackEvent
    ): Boolean {
        // The command is refused without sending unless the device is IDLE.
        if (state != DeviceState.IDLE)
            return false

        // serialWriteWithResponse sets the state to busy for the write and back to IDLE after the
        // response.
        val buffer = byteArrayOf(
            CommandTypeB.FEEDBACK_TEST.value,
            id.value
        )

        // Success means any reply arrived, even an empty one; its content is not checked.
        return serialWriteWithResponse(buffer) != null
    }

    /**
     * The frame is the command byte, the key bytes, and the index bytes only when index is
     * non-null. The whole reply becomes the rawValue of a new DeviceParameter with the same key
     * and index.
     */
    override suspend fun getParameter(param: DeviceParameter): DeviceParameter? {
        val outputBuffer = ByteArrayOutputStream()
        DataUtils.writeBytesToStream(
            byteArrayOf(CommandTypeB.GET_PARAMETER.value),
            outputBuffer
        )
        DataUtils.writeBytesToStream(DataUtils.shortToBytes(param.key), outputBuffer)
        param.index?.let {
            DataUtils.writeBytesToStream(DataUtils.shortToBytes(it), outputBuffer)
        }
        val command = outputBuffer.toByteArray()

        return serialWriteWithResponse(command)?.let {
            DeviceParameter(param.key, param.index, it)
        }
    }

    /**
     * Unlike getParameter, the index is always written and defaults to 0, so the device always
     * sees key, index and value.
     */
    override suspend fun setParameter(param: DeviceParameter): Boolean? {
        val outputBuffer = ByteArrayOutputStream()
        DataUtils.writeBytesToStream(
            byteArrayOf(CommandTypeB.SET_PARAMETER.value),
            outputBuffer
        )
        DataUtils.writeBytesToStream(
            DataUtils.shortToBytes(param.key),
            outputBuffer
        )
        DataUtils.writeBytesToStream(
            DataUtils.shortToBytes(param.index ?: 0.toShort()),
            outputBuffer
        )
        // A parameter without rawValue returns null before anything is sent; the partly built
        // buffer is dropped.
        val rawValue = param.rawValue ?: return null
        DataUtils.writeBytesToStream(
            rawValue,
            outputBuffer
        )
        val command = outputBuffer.toByteArray()

        val response = serialWriteWithResponse(command)
        if(response == null || response.isEmpty())
            return null
        // Byte.toInt() is signed. A reply of 0x01 gives true, while 0x00 or any byte from 0x80 to
        // 0xFF (for example 0xFF becomes -1) gives false.
        return response[0].toInt() > 0
    }

    /**
     * With a null key the frame is just the command byte. Otherwise the key bytes follow, and the
     * reply is read the same signed way as in setParameter.
     */
    override suspend fun syncFlash(key: Short?): Boolean? {
        val outputBuffer = ByteArrayOutputStream()
        DataUtils.writeBytesToStream(
            byteArrayOf(CommandTypeB.SYNC_FLASH.value),
            outputBuffer
        )
        key?.let {
            DataUtils.writeBytesToStream(DataUtils.shortToBytes(it), outputBuffer)
        }
        val command = outputBuffer.toByteArray()
        val response = serialWriteWithResponse(command)
        if(response == null || response.isEmpty())
            return null
        return response[0].toInt() > 0
    }

    /**
     * There is no usesLegacyMode check here, so the legacy scan can be sent to any device.
     */
    override suspend fun startScanLegacy(mode: ScanModeLegacy): Byte? {
        val buffer = byteArrayOf(
            CommandTypeB.START_SCAN_LEGACY.value,
            mode.byteValue
        )

        val response = serialWriteWithResponse(buffer)
        if(response == null || response.isEmpty())
            return null
        return response[0]
    }

    /**
     * A null result means either legacy mode or a missing or empty reply; callers cannot tell
     * which.
     */
    override suspend fun startScan(): Byte? {
        if (usesLegacyMode)
            return null

        val buffer = byteArrayOf(
            CommandTypeB.START_SCAN.value
        )

        val response = serialWriteWithResponse(buffer)
        if(response == null || response.isEmpty())
            return null
        return response[0]
    }

    /**
     * Returns the reply bytes unparsed, or null if there was no reply.
     */
    override suspend fun getSpectralDataLegacy(): ByteArray? {
        val command = byteArrayOf(
            CommandTypeB.GET_SPECTRAL_DATA_LEGACY.value
        )
        return serialWriteWithResponse(command)
    }

    /**
     * The ScanMode byte follows the command byte, and the reply bytes are returned unparsed.
     */
    override suspend fun getSpectralData(mode: ScanMode): ByteArray? {
        if (usesLegacyMode)
            return null

        val buffer = byteArrayOf(
            CommandTypeB.GET_SPECTRAL_DATA.value,
            mode.byteValue
        )
        return serialWriteWithResponse(buffer)
    }

    /**
     * The second frame byte is fixed at 0. DataUtils.bytesToShortArray decodes the reply, then the
     * first value is multiplied by 0.25 and the rest by 0.0625. For example, shorts 100 and 400
     * both give 25.0.
     */
    override suspend fun getTemperatureDataLegacy(): FloatArray? {
        val buffer = byteArrayOf(
            CommandTypeB.GET_TEMPERATURE_DATA_LEGACY.value,
            0
        )
        val response = serialWriteWithResponse(buffer) ?: return null
        val shorts = DataUtils.bytesToShortArray(response)
        // first value is scaled by 0.25, all others by 0.0625
        return FloatArray(shorts.size) { index ->
            if (index == 0) {
                shorts[index] * 0.25f
            } else {
                shorts[index] * 0.0625f
            }
        }
    }

    /**
     * This uses the same decoding and scaling as the legacy call; only the command byte differs.
     */
    override suspend fun getTemperatureData(): FloatArray? {
        if (usesLegacyMode)
            return null

        val command = byteArrayOf(
            CommandTypeB.GET_TEMPERATURE_DATA.value,
            0
        )
        val response = serialWriteWithResponse(command) ?: return null
        val shorts = DataUtils.bytesToShortArray(response)
        // first value is scaled by 0.25, all others by 0.0625
        return FloatArray(shorts.size) { index ->
            if (index == 0) {
                shorts[index] * 0.25f
            } else {
                shorts[index] * 0.0625f
            }
        }
    }

    /**
     * Settings are returned as raw bytes and are not parsed here.
     */
    override suspend fun getScanSettingsLegacy(): ByteArray? {
        val command = byteArrayOf(CommandTypeB.GET_SCAN_SETTINGS_LEGACY.value)
        return serialWriteWithResponse(command)
    }

    override suspend fun getScanSettings(): ByteArray? {
        if (usesLegacyMode)
            return null

        val command = byteArrayOf(CommandTypeB.GET_SCAN_SETTINGS.value)
        return serialWriteWithResponse(command)
    }

    /**
     * An invalid tile key (checked by isTileKeyValid) returns null without sending. Otherwise the
     * key is sent as US-ASCII after the command byte, and an empty reply maps to null.
     */
    override suspend fun spectroFieldCalibrationLegacy(tileKey: String): Byte? {
        return if (!isTileKeyValid(tileKey)) {
            null
        } else {
            val outputBuffer = ByteArrayOutputStream()
            DataUtils.writeBytesToStream(
                byteArrayOf(CommandTypeB.SPECTRO_FIELD_CAL_LEGACY.value),
                outputBuffer
            )
            DataUtils.writeBytesToStream(DataUtils.stringToBytes(tileKey, Charsets.US_ASCII), outputBuffer)
            val command = outputBuffer.toByteArray()

            serialWriteWithResponse(command)?.let {
                if (it.isEmpty()) null else it[0]
            }
        }
    }

    /**
     * The legacy check runs before key validation, so both cases give the same null.
     */
    override suspend fun spectroFieldCalibration(tileKey: String): Byte? {
        if (usesLegacyMode)
            return null

        if (!isTileKeyValid(tileKey))
            return null

        val outputBuffer = ByteArrayOutputStream()
        DataUtils.writeBytesToStream(
            byteArrayOf(CommandTypeB.SPECTRO_FIELD_CAL.value),
            outputBuffer
        )
        DataUtils.writeBytesToStream(DataUtils.stringToBytes(tileKey, Charsets.US_ASCII), outputBuffer)
        val command = outputBuffer.toByteArray()

        return serialWriteWithResponse(command)?.let {
            if (it.isEmpty()) null else it[0]
        }
    }

    /**
     * Only MINI3 and SPECTROL accept this, and rawValue must be exactly 16 bytes. The frame is the
     * command byte, the key bytes, a single offset byte, then the 16 value bytes.
     */
    override suspend fun setParameterBatch(param: DeviceParameter, offset: Byte): Boolean? {
        if (type != DeviceType.MINI3 && type != DeviceType.SPECTROL)
            return null

        val rawValue = param.rawValue
        if (rawValue == null || rawValue.size != 16)
            return null

        val outputBuffer = ByteArrayOutputStream()
        DataUtils.writeBytesToStream(
            byteArrayOf(CommandTypeB.SET_PARAMETER_BATCH.value),
            outputBuffer
        )
        DataUtils.writeBytesToStream(
            DataUtils.shortToBytes(param.key),
            outputBuffer
        )
        DataUtils.writeBytesToStream(
            byteArrayOf(offset),
            outputBuffer
        )
        DataUtils.writeBytesToStream(
            rawValue,
            outputBuffer
        )
        val command = outputBuffer.toByteArray()

        val response = serialWriteWithResponse(command)
        // Byte compared with Int is signed here as well, so replies 0x80 to 0xFF count as false.
        return if (response == null || response.isEmpty())
            null
        else
            (response[0] > 0)
    }

    /**
     * Only MINI3 and SPECTROL accept this. The time is encoded with DataUtils.longToBytes after
     * the command byte, and the reply is read the same signed way as in setParameterBatch.
     */
    override suspend fun saveFieldCalibration(time: Long): Boolean? {
        if (type != DeviceType.MINI3 && type != DeviceType.SPECTROL)
            return null

        val outputBuffer = ByteArrayOutputStream()
        DataUtils.writeBytesToStream(
            byteArrayOf(CommandTypeB.MINI_SAVE_FIELD_CAL.value),
            outputBuffer
        )
        DataUtils.writeBytesToStream(
            DataUtils.longToBytes(time),
            outputBuffer
        )
        val command = outputBuffer.toByteArray()

        val response = serialWriteWithResponse(command)
        return if (response == null || response.isEmpty())
            null
        else
            (response[0] > 0)
    }

    companion object

}
