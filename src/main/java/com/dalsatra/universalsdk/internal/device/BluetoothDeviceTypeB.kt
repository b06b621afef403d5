/*
 * Implements the type B device protocol over a BLE GATT service it inherits from
 * BluetoothDeviceCommon. It covers connection setup, command exchange, getting and setting
 * parameters, and reading scan, spectral and temperature data. Commands go through sendCommand,
 * which writes a byte payload to the command characteristic and waits up to five seconds for a
 * one-byte result tied to a given status characteristic UUID. Parameter reads then fetch the key,
 * index and value from three setting characteristics. Every operation shares the inherited state:
 * it needs DeviceState.IDLE, switches to a BUSY state for the transfer and then returns to IDLE,
 * so calls cannot overlap. connect must finish first, because it enables notifications, registers
 * this object as the notification listener and reads the identity fields.
 */
package com.dalsatra.universalsdk.internal.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.internal.BluetoothLeService
import com.dalsatra.universalsdk.internal.DataUtils
import com.dalsatra.universalsdk.internal.GattAttributes
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.ScanModeLegacy
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// Bluetooth device of type B
internal class BluetoothDeviceTypeB(context: Context,
            address: String,
                type: DeviceType) : BluetoothDeviceCommon(context, address, type),
    IDeviceTypeB {

    /* Public properties */
    // Get if scan commands in legacy mode should be used
    override val usesLegacyMode: Boolean get() =
        !(bleService?.serviceMap?.containsKey(
            UUID.fromString(GattAttributes.SPECTRO_SCAN_SPEC_M2_CHARACTERISTIC))
            ?: false)

    /* Public methods */

    // Connect to the device
    override suspend fun connect(listener: OnInternalStateChangeListener): Boolean {

        // Connect to device bluetooth service
        if (!super.connect(listener)) return false

        // Check if device type matches to the service UUID
        val isCompatibleType: Boolean = IDeviceTypeB.isCompatible(type)
        // serviceMap is searched by value here, so the service UUID must be among its values.
        // usesLegacyMode searches the same map by key for a characteristic UUID. A null service or
        // null map counts as false.
        val isAdvertisementProtocol: Boolean =
            (bleService
                ?.serviceMap
                ?.containsValue(UUID.fromString(GattAttributes.SPECTRO_SERVICE))
                ?: false)

        // Both checks must pass. A device of the wrong type, or one without the service, is
        // disconnected with ERROR_UNSUPPORTED_DEVICE, so the caller gets a reason along with
        // false.
        if (!isCompatibleType || !isAdvertisementProtocol) {
            disconnect(DeviceStatus.ERROR_UNSUPPORTED_DEVICE)
            return false
        }

        // Enable notifications for all listed services and characteristics
        for (uuid in listOf(
            UUID.fromString(GattAttributes.BATTERY_LEVEL_CHARACTERISTIC),
            UUID.fromString(GattAttributes.SPECTRO_POWER_STATE_CHARACTERISTIC),
            UUID.fromString(GattAttributes.SPECTRO_SCAN_STATUS_CHARACTERISTIC),
            UUID.fromString(GattAttributes.SPECTRO_SETTING_STATUS_CHARACTERISTIC))) {

            // A missing characteristic means the device lacks the expected profile and is reported
            // as unsupported. A failed subscription on a characteristic that exists is reported as
            // an internal error. The loop stops at the first failure, so the characteristics after
            // it stay unsubscribed.
            val characteristic = bleService?.getCharacteristic(uuid) ?: run {
                disconnect(DeviceStatus.ERROR_UNSUPPORTED_DEVICE)
                return false
            }
            if (bleService?.setCharacteristicNotification(characteristic, true) != true) {
                disconnect(DeviceStatus.ERROR_INTERNAL)
                return false
            }
        }

        // Listen to the characteristic notifications
        bleService?.onCharacteristicNotifyListener = this

        // Read basic information and status
        if (!readDeviceInformation()) {
            // readDeviceInformation fills the serial, version, battery and power fields. If any
            // characteristic is missing or any read fails, it returns false and the connection is
            // torn down here.
            disconnect(DeviceStatus.ERROR_UNSUPPORTED_DEVICE)
            return false
        }

        // Unlock the application
        if ((unlock() ?: 0x00.toByte()) == 0x00.toByte()) {
            disconnect(DeviceStatus.ERROR_INTERNAL)
            return false
        }

        // Get the device information string
        noteText = getParameter(IDeviceTypeB.DeviceParameter(8451.toShort()))
            ?.stringValue

        // Complete the connection procedure
        if (withContext(Dispatchers.IO) { connectBlock() }) {
            return true
        } else {
            // connectBlock runs on Dispatchers.IO. A false result is reported as
            // ERROR_UNAUTHORIZED, which keeps it apart from the unsupported and internal errors
            // above.
            disconnect(DeviceStatus.ERROR_UNAUTHORIZED)
            return false
        }
    }

    // Unlock the application
    override suspend fun unlock(): Byte?  {
        // The payload is the whole IDeviceTypeB.UNLOCK_APPLICATION byte sequence, with no separate
        // command byte in front. Because it goes through sendCommand, it has the same IDLE
        // requirement and five-second timeout as every other command.
        val stream = ByteArrayOutputStream()
        DataUtils.writeBytesToStream(IDeviceTypeB.UNLOCK_APPLICATION, stream)
        return sendCommand(stream.toByteArray(),
            UUID.fromString(GattAttributes.SPECTRO_SETTING_STATUS_CHARACTERISTIC))
    }

    // Run feedback test
    override suspend fun feedbackTest(id: IDeviceTypeB.DeviceTypeBFeedbackEvent): Boolean {
        // Unlike the parameter commands, this writes straight to the command characteristic
        // instead of going through sendCommand. It therefore waits only for the write itself, not
        // for a reply on a status characteristic.
        if (state != DeviceState.IDLE) return false

        val bleService = bleService ?: return false

        val characteristic: BluetoothGattCharacteristic =
            bleService.getCharacteristic(UUID.fromString(
                GattAttributes.SPECTRO_COMMAND_CHARACTERISTIC)) ?: return false

        // The payload is exactly two bytes: the feedback-test command code, then the event id. It
        // is written with the write type the characteristic already carries.
        setState(DeviceState.BUSY_RUNNING_COMMAND, DeviceStatus.SUCCESS)
        val result = bleService.writeCharacteristic(characteristic,
            byteArrayOf(IDeviceTypeB.CommandTypeB.FEEDBACK_TEST.value,
                id.value),
                characteristic.writeType)

        // A null write result is treated as a timeout, and the method returns true only for a
        // non-null result.
        setState(DeviceState.IDLE, if (result == null) {
            DeviceStatus.ERROR_TIMEOUT
        } else {
            DeviceStatus.SUCCESS
        })
        return result != null
    }

    // Get device parameter: send command and then read device parameters
    override suspend fun getParameter(param: IDeviceTypeB.DeviceParameter):
            IDeviceTypeB.DeviceParameter? {

        // The request is the GET_PARAMETER code, then the key, then the index only when one is
        // given. A parameter without an index thus gives a shorter frame than setParameter, which
        // always sends an index.
        val stream = ByteArrayOutputStream()
        DataUtils.writeBytesToStream(
            byteArrayOf(IDeviceTypeB.CommandTypeB.GET_PARAMETER.value), stream)
        DataUtils.writeBytesToStream(
            DataUtils.shortToBytes(param.key), stream)
        param.index ?.let {
            DataUtils.writeBytesToStream(
                DataUtils.shortToBytes(it), stream)
        }

        // A non-zero reply leads to readDeviceParameters, which collects the result from the
        // setting characteristics. That read needs IDLE, and sendCommand has already restored it.
        // A zero reply, or null from sendCommand, gives null.
        sendCommand(stream.toByteArray(),
            UUID.fromString(GattAttributes.SPECTRO_SETTING_STATUS_CHARACTERISTIC))
            ?.let {
                return if (it != 0x00.toByte()) {
                    readDeviceParameters()
                } else {
                    null
                }
            } ?: run {
                return null
            }
    }

    // Send set device parameter command
    override suspend fun setParameter(param: IDeviceTypeB.DeviceParameter): Boolean? {
        val stream = ByteArrayOutputStream()
        DataUtils.writeBytesToStream(
            byteArrayOf(IDeviceTypeB.CommandTypeB.SET_PARAMETER.value), stream)
        DataUtils.writeBytesToStream(
            DataUtils.shortToBytes(param.key), stream)
        // A missing index is sent as 0, so the frame always has the same fields in the same order.
        DataUtils.writeBytesToStream(
            DataUtils.shortToBytes(param.index ?: 0), stream)
        // A parameter with no raw value returns null before anything is sent.
        DataUtils.writeBytesToStream(
            param.rawValue ?: return null, stream)

        sendCommand(stream.toByteArray(),
            UUID.fromString(GattAttributes.SPECTRO_SETTING_STATUS_CHARACTERISTIC))
            ?.let {
                // Byte is signed, so only replies 0x01 to 0x7F give true. 0x00 and 0x80 to 0xFF
                // give false, and null means no reply arrived. getParameter differs: it accepts
                // any non-zero byte.
                return (it > 0)
            } ?: run {
                return null
            }
    }

    // Send the flash synchronization command
    override suspend fun syncFlash(key: Short?): Boolean? {
        val stream = ByteArrayOutputStream()
        DataUtils.writeBytesToStream(
            byteArrayOf(IDeviceTypeB.CommandTypeB.SYNC_FLASH.value), stream)
        // Without a key, only the SYNC_FLASH code is sent. With a key, its bytes follow the code.
        key ?.let {
            DataUtils.writeBytesToStream(
                DataUtils.shortToBytes(it), stream)
        }

        sendCommand(stream.toByteArray(),
            UUID.fromString(GattAttributes.SPECTRO_SETTING_STATUS_CHARACTERISTIC))
            ?.let {
                // Uses the same signed comparison as setParameter: 0x05 gives true, while 0x00 or
                // 0xF0 gives false.
                return it > 0
            } ?: run {
                return null
            }
    }

    // Start the scanner in the legacy mode
    override suspend fun startScanLegacy(mode: ScanModeLegacy): Byte? {
        // A two-byte frame: the legacy start code, then the mode byte. The reply is taken for the
        // scan-status characteristic, not the setting-status one the parameter commands use.
        return sendCommand(byteArrayOf(IDeviceTypeB.CommandTypeB.START_SCAN_LEGACY.value,
            mode.byteValue), UUID.fromString(GattAttributes.SPECTRO_SCAN_STATUS_CHARACTERISTIC))
    }

    // Start the scanner
    override suspend fun startScan(): Byte? {
        // When usesLegacyMode is true, this returns null. Otherwise it calls startScanLegacy
        // without passing a mode argument.
        return if (usesLegacyMode) {
            null
        } else {
            startScanLegacy()
        }
    }

    // Get spectral data in the legacy mode
    override suspend fun getSpectralDataLegacy(): ByteArray? {
        // Reads the SPEC_VAR characteristic directly instead of through a command. The result is
        // the value half of the (UUID, value) pair that readCharacteristic returns.
        if (state != DeviceState.IDLE) return null

        val bleService = bleService ?: return null

        val characteristic: BluetoothGattCharacteristic =
            bleService.getCharacteristic(UUID.fromString(
                GattAttributes.SPECTRO_SCAN_SPEC_VAR_CHARACTERISTIC)) ?: return null

        setState(DeviceState.BUSY_DATA_TRANSFER, DeviceStatus.SUCCESS)
        val pair = bleService.readCharacteristic(characteristic)

        // A failed read is reported as ERROR_TIMEOUT and returns null. The state goes back to IDLE
        // either way.
        setState(DeviceState.IDLE, if (pair == null) {
            DeviceStatus.ERROR_TIMEOUT
        } else {
            DeviceStatus.SUCCESS
        })
        return pair?.second
    }

    // Get spectral data
    override suspend fun getSpectralData(mode: ScanMode): ByteArray? {
        // Returns null for legacy devices before any state check; for those, only
        // getSpectralDataLegacy reads spectra.
        if (usesLegacyMode) return null

        if (state != DeviceState.IDLE) return null

        val bleService = bleService ?: return null

        // Each scan mode has its own data characteristic
        val characteristic: BluetoothGattCharacteristic = when (mode) {
            // For example, ScanMode.M1 reads the M1 characteristic. ScanMode.NA, or a mode whose
            // characteristic is absent, returns null without changing the state.
            ScanMode.M0 -> this.bleService?.getCharacteristic(UUID.fromString(
                GattAttributes.SPECTRO_SCAN_SPEC_M0_CHARACTERISTIC))
            ScanMode.M1 -> this.bleService?.getCharacteristic(UUID.fromString(
                GattAttributes.SPECTRO_SCAN_SPEC_M1_CHARACTERISTIC))
            ScanMode.M2 -> this.bleService?.getCharacteristic(UUID.fromString(
                GattAttributes.SPECTRO_SCAN_SPEC_M2_CHARACTERISTIC))
            ScanMode.NA -> null
        } ?: return null

        setState(DeviceState.BUSY_DATA_TRANSFER, DeviceStatus.SUCCESS)
        val pair = bleService.readCharacteristic(characteristic)

        setState(DeviceState.IDLE, if (pair == null) {
            DeviceStatus.ERROR_TIMEOUT
        } else {
            DeviceStatus.SUCCESS
        })
        return pair?.second
    }

    // Get spectral temperature data in the legacy mode
    override suspend fun getTemperatureDataLegacy(): FloatArray? {
        if (state != DeviceState.IDLE) return null

        val bleService = bleService ?: return null

        val characteristic: BluetoothGattCharacteristic =
            bleService.getCharacteristic(UUID.fromString(
                GattAttributes.SPECTRO_SCAN_TEMP_CHARACTERISTIC)) ?: return null

        setState(DeviceState.BUSY_DATA_TRANSFER, DeviceStatus.SUCCESS)
        // Only the value bytes are kept. A null here means the read failed.
        val data = bleService.readCharacteristic(characteristic)?.second

        // IDLE is restored first. A null read then returns null; otherwise the bytes become shorts
        // and are scaled. For example, raw values [100, 400] become [25.0, 25.0]: the first is
        // multiplied by 0.25 and the second by 0.0625. Negative shorts stay negative.
        setState(DeviceState.IDLE, if (data == null) {
            DeviceStatus.ERROR_TIMEOUT
        } else {
            DeviceStatus.SUCCESS
        })

        // Convert data to short
        val uiData = DataUtils.bytesToShortArray(data ?: return null)
        // Convert data to Float: the first value is scaled by 0.25, the others by 0.0625
        return FloatArray(uiData.size) { index: Int ->
            if(index == 0) uiData[index].toFloat() * 0.25F
            else uiData[index].toFloat() * 0.0625F
        }
    }

    // Get spectral temperature data
    override suspend fun getTemperatureData(): FloatArray? {
        // Works like startScan: null when usesLegacyMode is true, otherwise the legacy temperature
        // read.
        return if (usesLegacyMode) {
            null
        } else {
            getTemperatureDataLegacy()
        }
    }

    // Read actual scan settings in the legacy mode
    override suspend fun getScanSettingsLegacy(): ByteArray? {
        if (state != DeviceState.IDLE) return null

        val bleService = bleService ?: return null

        // The layout is [parameter byte, SCAN_MODE_VAR, SCAN_RSNC, SCAN_TC]. Any slot that is not
        // read stays 0.
        val settings = ByteArray(4) { 0 }
        // The first byte is read from a device parameter on Spectro 2 only
        settings[0] = if (type != DeviceType.SPECTRO2) {
            0
        } else {
            // getParameter must run here, before BUSY_DATA_TRANSFER is set below. It goes through
            // sendCommand and readDeviceParameters, and both return null unless the state is IDLE.
            // A failed lookup leaves 0.
            getParameter(IDeviceTypeB.DeviceParameter(8705.toShort()))?.byteValue ?: 0
        }

        val uuids = arrayOf(
            UUID.fromString(GattAttributes.SPECTRO_SCAN_MODE_VAR_CHARACTERISTIC),
            UUID.fromString(GattAttributes.SPECTRO_SCAN_RSNC_CHARACTERISTIC),
            UUID.fromString(GattAttributes.SPECTRO_SCAN_TC_CHARACTERISTIC))

        setState(DeviceState.BUSY_DATA_TRANSFER, DeviceStatus.SUCCESS)

        // The loop stops at the first missing characteristic or failed read, and the remaining
        // slots stay 0. The method still ends in IDLE with SUCCESS and returns the partial array.
        // Each value is placed by the UUID in the read result, not by its position in the loop.
        for (uuid in uuids) {
            val characteristic = this.bleService?.getCharacteristic(uuid) ?: break
            val pair = bleService.readCharacteristic(characteristic) ?: break
            val charUUID = pair.first
            val value = pair.second

            when (charUUID) {
                UUID.fromString(GattAttributes.SPECTRO_SCAN_MODE_VAR_CHARACTERISTIC) ->
                    settings[1] = DataUtils.bytesToByte(value)
                UUID.fromString(GattAttributes.SPECTRO_SCAN_RSNC_CHARACTERISTIC) ->
                    settings[2] = DataUtils.bytesToByte(value)
                UUID.fromString(GattAttributes.SPECTRO_SCAN_TC_CHARACTERISTIC) ->
                    settings[3] = DataUtils.bytesToByte(value)
            }
        }

        setState(DeviceState.IDLE, DeviceStatus.SUCCESS)
        return settings
    }

    // Read actual scan settings
    override suspend fun getScanSettings(): ByteArray? {
        if (usesLegacyMode) return null

        if (state != DeviceState.IDLE) return null

        val bleService = bleService ?: return null

        // The layout is [parameter byte, SCAN_RSNC, SCAN_TC]. There is no scan-mode slot, unlike
        // the legacy variant.
        val settings = ByteArray(3) { 0 }
        // The first byte is read from a device parameter on Spectro 2 only
        settings[0] = if (type != DeviceType.SPECTRO2) {
            0
        } else {
            // The same ordering rule as in the legacy variant applies: this parameter read needs
            // IDLE, so it comes before the BUSY state.
            getParameter(IDeviceTypeB.DeviceParameter(8705.toShort()))?.byteValue ?: 0
        }

        val uuids = arrayOf(
            UUID.fromString(GattAttributes.SPECTRO_SCAN_RSNC_CHARACTERISTIC),
            UUID.fromString(GattAttributes.SPECTRO_SCAN_TC_CHARACTERISTIC))

        setState(DeviceState.BUSY_DATA_TRANSFER, DeviceStatus.SUCCESS)

        // As above, the first failure ends the loop, and the zeros that remain are returned as
        // settings.
        for (uuid in uuids) {
            val characteristic = this.bleService?.getCharacteristic(uuid) ?: break
            val pair = bleService.readCharacteristic(characteristic) ?: break
            val charUUID = pair.first
            val value = pair.second

            when (charUUID) {
                UUID.fromString(GattAttributes.SPECTRO_SCAN_RSNC_CHARACTERISTIC) ->
                    settings[1] = DataUtils.bytesToByte(value)
                UUID.fromString(GattAttributes.SPECTRO_SCAN_TC_CHARACTERISTIC) ->
                    settings[2] = DataUtils.bytesToByte(value)
            }
        }

        setState(DeviceState.IDLE, DeviceStatus.SUCCESS)
        return settings
    }

    // Run field calibration in the legacy mode
    override suspend fun spectroFieldCalibrationLegacy(tileKey: String): Byte? {

        // An invalid tile key returns null without contacting the device.
        if (!isTileKeyValid(tileKey)) return null

        val stream = ByteArrayOutputStream()

        DataUtils.writeBytesToStream(
            byteArrayOf(IDeviceTypeB.CommandTypeB.SPECTRO_FIELD_CAL_LEGACY.value), stream)
        // The key follows the command code as US-ASCII bytes, with no length field added here.
        DataUtils.writeBytesToStream(
            DataUtils.stringToBytes(tileKey, Charsets.US_ASCII), stream)

        return sendCommand(stream.toByteArray(),
            UUID.fromString(GattAttributes.SPECTRO_SETTING_STATUS_CHARACTERISTIC))
    }

    // Run field calibration
    override suspend fun spectroFieldCalibration(tileKey: String): Byte? {
        // Null when usesLegacyMode is true; otherwise it delegates to the legacy calibration
        // command.
        return if (usesLegacyMode) {
            null
        } else {
            spectroFieldCalibrationLegacy(tileKey)
        }
    }

    // Helper method for the batch parameter transmission
    override suspend fun setParameterBatch(
        param: IDeviceTypeB.DeviceParameter,
        offset: Byte): Boolean? {

        // Only MINI3 and SPECTROL accept batch transfer, and each chunk must be exactly 16 bytes.
        // A null raw value has a null size, so it is rejected too.
        if ((type != DeviceType.MINI3 &&
            type != DeviceType.SPECTROL)  ||
            param.rawValue ?.size != 16)
            return null

        val stream = ByteArrayOutputStream()

        // The frame is the command code, the key, one offset byte, then the 16 value bytes.
        DataUtils.writeBytesToStream(
            byteArrayOf(IDeviceTypeB.CommandTypeB.SET_PARAMETER_BATCH.value), stream)
        DataUtils.writeBytesToStream(
            DataUtils.shortToBytes(param.key), stream)
        DataUtils.writeBytesToStream(
            byteArrayOf(offset), stream)
        DataUtils.writeBytesToStream(
            param.rawValue, stream)

        sendCommand(stream.toByteArray(),
            UUID.fromString(GattAttributes.SPECTRO_SETTING_STATUS_CHARACTERISTIC))
            ?.let {
                // A positive signed reply means the device accepted the chunk; the sign rule is
                // the same as in setParameter.
                return it > 0
            } ?: run {
                return null
            }
    }

    // Save the field calibration
    override suspend fun saveFieldCalibration(time: Long): Boolean? {
        // Limited to MINI3 and SPECTROL. Any other type gets null, and no command is sent.
        if (type != DeviceType.MINI3 &&
            type != DeviceType.SPECTROL) return null

        val stream = ByteArrayOutputStream()

        DataUtils.writeBytesToStream(
            byteArrayOf(IDeviceTypeB.CommandTypeB.MINI_SAVE_FIELD_CAL.value), stream)
        // time is encoded with DataUtils.longToBytes and appended after the command code. No
        // conversion is applied here.
        DataUtils.writeBytesToStream(
            DataUtils.longToBytes(time), stream)

        sendCommand(stream.toByteArray(),
            UUID.fromString(GattAttributes.SPECTRO_SETTING_STATUS_CHARACTERISTIC))
            ?.let {
                // Uses the same signed reply check as setParameter, and returns null when no reply
                // arrived.
                return (it > 0)
            } ?: run {
                return null
            }
    }

    // Send a command and wait until the action will be completed
    private suspend fun sendCommand(data: ByteArray, commandId: UUID): Byte? {

        // Each command checks for IDLE first. A call made while another transfer is running gets
        // null at once and is not queued.
        if (state != DeviceState.IDLE) return null

        // Both the GATT handle and the service are required. If either is missing, the result is
        // null and the state does not change.
        val gatt = bleService?.gatt ?: return null

        val service = bleService ?: return null

        // Characteristic used to write the command
        val characteristic: BluetoothGattCharacteristic =
            service.getCharacteristic(UUID.fromString(
                GattAttributes.SPECTRO_COMMAND_CHARACTERISTIC)) ?: return null

        bleService?.serviceMap?.containsKey(commandId) ?: return null

        // Write the command
        setState(DeviceState.BUSY_RUNNING_COMMAND, DeviceStatus.SUCCESS)

        // withTimeoutOrNull takes milliseconds, so the write and the wait for the reply get five
        // seconds together. When time runs out, the block is cancelled and null is returned.
        val value = withTimeoutOrNull(5000) {
            sendCommandBlock(gatt, characteristic, data, commandId)
        }

        // A timeout and a block that itself returns null look the same here: both restore IDLE
        // with ERROR_TIMEOUT. Any non-null byte, even 0x00, counts as SUCCESS at this level, and
        // the caller decides what it means.
        setState(DeviceState.IDLE, if (value == null) {
            DeviceStatus.ERROR_TIMEOUT
        } else {
            DeviceStatus.SUCCESS
        })

        return value
    }

    // Write the command and wait for the answer notified on commandId
    private suspend fun CoroutineScope.sendCommandBlock(gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic, data: ByteArray, commandId: UUID): Byte? =
        BluetoothWriteCharacteristicLambda(this@BluetoothDeviceTypeB, gatt, characteristic, data,
            commandId).invoke(this) as Byte?

    // Check whether the device can be used, run by BluetoothCanUseDeviceLambda
    private suspend fun CoroutineScope.connectBlock(): Boolean =
        suspendCoroutineUninterceptedOrReturn<Any?> {
            // The raw continuation and this scope are passed to BluetoothCanUseDeviceLambda.
            // Whatever the coroutine finally resumes with is cast to Boolean, so that lambda has
            // to produce a Boolean.
            BluetoothCanUseDeviceLambda(this@BluetoothDeviceTypeB, it).invoke(this, it)
        } as Boolean

    // Read basic information
    private suspend fun readDeviceInformation(): Boolean {
        // All six reads run under BUSY_DATA_TRANSFER. Each value is routed by the UUID returned in
        // its read result, and unknown UUIDs are ignored.
        val uuids = listOf(
            UUID.fromString(GattAttributes.DEVICE_INFO_SERIAL_CHARACTERISTIC),
            UUID.fromString(GattAttributes.DEVICE_INFO_FIRMWARE_CHARACTERISTIC),
            UUID.fromString(GattAttributes.DEVICE_INFO_HARDWARE_CHARACTERISTIC),
            UUID.fromString(GattAttributes.DEVICE_INFO_SOFTWARE_CHARACTERISTIC),
            UUID.fromString(GattAttributes.BATTERY_LEVEL_CHARACTERISTIC),
            UUID.fromString(GattAttributes.SPECTRO_POWER_STATE_CHARACTERISTIC))
        setState(DeviceState.BUSY_DATA_TRANSFER, DeviceStatus.SUCCESS)

        for (uuid in uuids) {
            // bleService is read again on each pass, so if the service is gone partway through,
            // the method returns false.
            val bleService = bleService ?: return false
            val characteristic = bleService.getCharacteristic(uuid) ?: return false
            val pair = bleService.readCharacteristic(characteristic) ?: return false
            val charUUID = pair.first
            val value = pair.second

            when (charUUID) {
                UUID.fromString(GattAttributes.DEVICE_INFO_SERIAL_CHARACTERISTIC) ->
                    serialNumberText = DataUtils.bytesToString(value)
                UUID.fromString(GattAttributes.DEVICE_INFO_FIRMWARE_CHARACTERISTIC) ->
                    firmwareVersionText = DataUtils.bytesToString(value)
                UUID.fromString(GattAttributes.DEVICE_INFO_HARDWARE_CHARACTERISTIC) ->
                    hardwareVersionText = DataUtils.bytesToString(value)
                UUID.fromString(GattAttributes.DEVICE_INFO_SOFTWARE_CHARACTERISTIC) ->
                    softwareVersionText = DataUtils.bytesToString(value)
                // The battery byte is pushed onto the inherited batteryQueue instead of being
                // raised as an event. Later battery changes arrive through onCharacteristicNotify.
                UUID.fromString(GattAttributes.BATTERY_LEVEL_CHARACTERISTIC) ->
                    batteryQueue.add(DataUtils.bytesToByte(value).toInt())
                UUID.fromString(GattAttributes.SPECTRO_POWER_STATE_CHARACTERISTIC) ->
                    extPowerState = DataUtils.bytesToBool(value)
                else -> {}
            }
        }
        // IDLE with SUCCESS is set only after all six reads have succeeded.
        setState(DeviceState.IDLE, DeviceStatus.SUCCESS)
        return true
    }

    // Read device parameter
    private suspend fun readDeviceParameters(): IDeviceTypeB.DeviceParameter? {

        // Runs right after a parameter command and needs IDLE, which sendCommand has just
        // restored.
        if (state != DeviceState.IDLE) return null

        // The key defaults to 0 and the other fields default to null. In practice
        // every read must succeed, because any failure returns null for the whole result.
        var key: Short = 0
        var index: Short? = null
        var rawValue: ByteArray? = null

        val bleService = bleService ?: return null

        setState(DeviceState.BUSY_DATA_TRANSFER, DeviceStatus.SUCCESS)

        for (uuid in listOf(
            UUID.fromString(GattAttributes.SPECTRO_SETTING_KEY_CHARACTERISTIC),
            UUID.fromString(GattAttributes.SPECTRO_SETTING_INDEX_CHARACTERISTIC),
            UUID.fromString(GattAttributes.SPECTRO_SETTING_VALUE_CHARACTERISTIC))) {
                // A missing characteristic ends with ERROR_INTERNAL and a failed read with
                // ERROR_TIMEOUT. Each case restores IDLE before returning null.
                val characteristic = this.bleService?.getCharacteristic(uuid) ?: run {
                    setState(DeviceState.IDLE, DeviceStatus.ERROR_INTERNAL)
                    return null
                }
                val pair = bleService.readCharacteristic(characteristic) ?: run {
                    setState(DeviceState.IDLE, DeviceStatus.ERROR_TIMEOUT)
                    return null
                }
                val charUUID = pair.first
                val value = pair.second

                // Results are matched by the UUID in each read result. The value characteristic's
                // bytes are kept raw, and DeviceParameter interprets them.
                when (charUUID) {
                    UUID.fromString(GattAttributes.SPECTRO_SETTING_KEY_CHARACTERISTIC) ->
                        key = DataUtils.bytesToShort(value)
                    UUID.fromString(GattAttributes.SPECTRO_SETTING_INDEX_CHARACTERISTIC) ->
                        index = DataUtils.bytesToShort(value)
                    UUID.fromString(GattAttributes.SPECTRO_SETTING_VALUE_CHARACTERISTIC) ->
                        rawValue = value
            }
        }
        setState(DeviceState.IDLE, DeviceStatus.SUCCESS)
        // index stays null only if no read result carried the index UUID. On the normal path, all
        // three reads succeed and each sets its field.
        return IDeviceTypeB.DeviceParameter(key, index, rawValue)
    }

    /**
     * Delegates to BluetoothDeviceCommon unchanged.
     */
    override fun onConnectionStateChanged(sender: Any, newState: DeviceState,
        status: DeviceStatus) {
            super.onConnectionStateChanged(sender, newState, status)
    }

    override fun onBatteryStateChanged(sender: Any, newState: Int) {
        super.onBatteryStateChanged(sender, newState)
    }

    override fun onExtPowerStateChanged(sender: Any, newState: Boolean) {
        super.onExtPowerStateChanged(sender, newState)
    }

    // Handle characteristic notifications
    override fun onCharacteristicNotify(sender: BluetoothLeService,
        characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            // Notifications from any other BluetoothLeService instance are ignored; only the
            // service this device currently holds is handled.
            if (sender != bleService) {
                return
            }

            // Power and battery notifications are handled here: they go to the base-class handlers
            // with this device as sender and are not forwarded. Every other characteristic,
            // including the scan-status and setting-status ones subscribed in connect, goes to
            // characteristicListener if one is set.
            when (characteristic.uuid) {
                // External power state changed event
                UUID.fromString(GattAttributes.SPECTRO_POWER_STATE_CHARACTERISTIC) -> {
                    super.onExtPowerStateChanged(this, DataUtils.bytesToBool(value))
                    return
                }
                // Battery level changed event
                UUID.fromString(GattAttributes.BATTERY_LEVEL_CHARACTERISTIC) -> {
                    super.onBatteryStateChanged(this, DataUtils.bytesToByte(value).toInt())
                    return
                }
                else -> {
                    // Forward all other events to the listener
                    characteristicListener?.onCharacteristicNotify(sender, characteristic, value)
                }
            }
    }

    companion object
}
