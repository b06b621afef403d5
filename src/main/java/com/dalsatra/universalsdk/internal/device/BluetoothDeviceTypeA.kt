/*
 * Drives one Bluetooth LE device type over its colour service: it connects, checks the device,
 * loads its profile, runs scans and LED commands, and tracks live status. connect chains the base
 * connection, the service check, readIdentifiers, the licence check and readDeviceProfile in that
 * order. It then enables notifications and registers itself to receive them, and any failed step
 * disconnects with a matching status. The fields filled by readDeviceProfile and
 * onCharacteristicNotify (scan readiness, calibration arrays, temperatures) are read later by
 * requestScan, coefficientMap and the temperature getters. Each command needs state IDLE, moves to
 * a BUSY state and always ends back in IDLE.
 */
package com.dalsatra.universalsdk.internal.device

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.ReferenceWhite
import com.dalsatra.universalsdk.internal.BluetoothLeService
import com.dalsatra.universalsdk.internal.DataUtils
import com.dalsatra.universalsdk.internal.GattAttributes
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.HashMap
import java.util.UUID
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Adds the device-specific steps to BluetoothDeviceCommon, which owns the service, state,
 * listeners and the shared identity and power fields written here.
 */
internal class BluetoothDeviceTypeA(
    context: Context,
    address: String,
    type: DeviceType
) : BluetoothDeviceCommon(context, address, type), IDeviceTypeA {
    /**
     * Null until the ready characteristic is read or notified; requestScan refuses both null and
     * false, so only an explicit true allows a scan.
     */
    private var scanAvailable: Boolean? = null

    /**
     * The three calibration arrays for code 0, filled by readDeviceProfile; all three must be
     * non-null before getCalibrationCoefficients builds a set.
     */
    private var d50Coeff1: DoubleArray? = null
    private var d50Coeff2: DoubleArray? = null
    private var d50Coeff3: DoubleArray? = null
    /**
     * The three calibration arrays for code 1, under the same all-or-nothing rule.
     */
    private var d65Coeff1: DoubleArray? = null
    private var d65Coeff2: DoubleArray? = null
    private var d65Coeff3: DoubleArray? = null
    /**
     * Raw unsigned 16-bit value from the temperature calibration characteristic, with no scaling;
     * stays null if that characteristic is absent.
     */
    private var factoryTemperatureValue: Int? = null
    /**
     * Updated only by notifications, so it stays null until the device sends one.
     */
    private var fieldTemperatureValue: Int? = null
    /**
     * Rebuilt on every read, so later profile reads are picked up; an illuminant appears only when
     * all three of its arrays are loaded, and the map may be empty.
     */
    override val coefficientMap: HashMap<ReferenceWhite, IDeviceTypeA.CalibrationCoefficients>
        get() = hashMapOf<ReferenceWhite, IDeviceTypeA.CalibrationCoefficients>().apply {
            getCalibrationCoefficients(0)?.let { put(ReferenceWhite.D50_2, it) }
            getCalibrationCoefficients(1)?.let { put(ReferenceWhite.D65_10, it) }
        }
    /**
     * Falls back first to the factory value, then to TEMPERATURE_UNKNOWN, so a device with neither
     * characteristic reports the unknown constant.
     */
    override val fieldTemperature: Int
        get() = fieldTemperatureValue ?: factoryTemperature
    /**
     * TEMPERATURE_UNKNOWN covers a missing factory characteristic and the period before
     * readDeviceProfile runs.
     */
    override val factoryTemperature: Int
        get() = factoryTemperatureValue ?: IDeviceTypeA.TemperatureCoefficients.TEMPERATURE_UNKNOWN

    /**
     * Each early return inside the let exits connect itself with false, after disconnect has set
     * the failure status; true is returned only when every step passes.
     */
    override suspend fun connect(listener: OnInternalStateChangeListener): Boolean =
        super.connect(listener).let outer@{ connected ->
            if (!connected) return false
            // Both the declared type and the presence of the colour service UUID among the
            // discovered services are required before any read is tried.
            if (!IDeviceTypeA.isCompatible(type) ||
                bleService?.serviceMap?.containsValue(UUID.fromString(GattAttributes.COLOR_SERVICE)) != true) {
                disconnect(DeviceStatus.ERROR_UNSUPPORTED_DEVICE)
                return false
            }

            // A missing identifier characteristic is skipped, but a failed read makes this false.
            if (!readIdentifiers()) {
                disconnect(DeviceStatus.ERROR_UNSUPPORTED_DEVICE)
                return false
            }

            // The licence check runs on the IO dispatcher, and a false result is reported as
            // ERROR_UNAUTHORIZED rather than as an unsupported device.
            if (!withContext(Dispatchers.IO) { connectToDeviceTypeA() }) {
                disconnect(DeviceStatus.ERROR_UNAUTHORIZED)
                return false
            }

            // Must run after the licence check; it fills scanAvailable, the power and battery
            // values, and the calibration and factory temperature fields.
            if (!readDeviceProfile()) {
                disconnect(DeviceStatus.ERROR_UNSUPPORTED_DEVICE)
                return false
            }

            // Every one of these characteristics must exist and accept notifications
            listOf(
                UUID.fromString(GattAttributes.BATTERY_LEVEL_CHARACTERISTIC),
                UUID.fromString(GattAttributes.COLOR_USB_CONNECTION_CHARACTERISTIC),
                UUID.fromString(GattAttributes.COLOR_DATA_CHARACTERISTIC),
                UUID.fromString(GattAttributes.COLOR_READY_CHARACTERISTIC),
            ).forEach { uuid ->
                bleService
                    ?.getCharacteristic(uuid)
                    ?.let {
                        // A characteristic that exists but refuses notifications is treated as an
                        // internal error, while a missing one (the run branch) means the device is
                        // unsupported.
                        if (bleService?.setCharacteristicNotification(it, true) != true) {
                            disconnect(DeviceStatus.ERROR_INTERNAL)
                            return false
                        }
                    }
                    ?: run {
                        // Also reached when bleService itself is null, since the whole chain then
                        // yields null.
                        disconnect(DeviceStatus.ERROR_UNSUPPORTED_DEVICE)
                        return false
                    }
            }

            // The field temperature characteristic is optional
            bleService
                ?.getCharacteristic(UUID.fromString(GattAttributes.COLOR_TEMP_LEVEL_CHARACTERISTIC))
                ?.let {
                    // Absence is tolerated, but if the characteristic exists and its notification
                    // cannot be enabled, the connection still fails.
                    if (bleService?.setCharacteristicNotification(it, true) != true) {
                        disconnect(DeviceStatus.ERROR_INTERNAL)
                        return false
                    }
                }

            // Assigned only after every setup step succeeds, so onCharacteristicNotify is wired up
            // only on a fully set-up connection.
            bleService?.onCharacteristicNotifyListener = this
            true
        }

    /**
     * Works only when IDLE and both the service and the LED characteristic exist; otherwise it
     * returns false without changing state.
     */
    override suspend fun setLed(command: Byte): Boolean {
        return when (state) {
            DeviceState.IDLE -> Pair(
                bleService ?: return false,
                bleService?.getCharacteristic(UUID.fromString(GattAttributes.COLOR_SET_LED_CHARACTERISTIC)) ?: return false,
            )

            else -> return false
        }.let { (service, characteristic) ->
            setState(DeviceState.BUSY_RUNNING_COMMAND, DeviceStatus.SUCCESS)

            // Sends the command as a single byte using the write type the characteristic declares;
            // a null result counts as a failed write.
            val result = service.writeCharacteristic(
                characteristic,
                ByteArray(1) { command },
                characteristic.writeType
            )
            // The state returns to IDLE whatever happens, and the status separates success from
            // ERROR_TIMEOUT by whether the write returned a result.
            setState(DeviceState.IDLE, result?.let { DeviceStatus.SUCCESS } ?: DeviceStatus.ERROR_TIMEOUT)
            if (result != null) true else false
        }
    }

    /**
     * Returns three unsigned channel values, or null if the device is busy, not ready, lacks a
     * characteristic, or gives no valid reply within the timeout.
     */
    override suspend fun requestScan(): IntArray? {
        return when (state) {
            // scanAvailable is kept up to date by the ready notification, so a device that has
            // reported not ready is refused here without any Bluetooth traffic.
            DeviceState.IDLE -> when (scanAvailable) {
                true -> {
                    Triple(
                        bleService?.gatt ?: return null,
                        UUID.fromString(GattAttributes.COLOR_DATA_CHARACTERISTIC),
                        bleService?.getCharacteristic(UUID.fromString(GattAttributes.COLOR_INIT_SCAN_CHARACTERISTIC)) ?: return null
                    )
                }

                else -> return null
            }

            else -> return null
        }.let { (gatt, resultUUID, characteristic) ->
            setState(DeviceState.BUSY_RUNNING_COMMAND, DeviceStatus.SUCCESS)

            // Starts the scan and reads back the raw four-channel result
            val scanShortArray = withTimeoutOrNull(5000L) {
                // The five-second limit covers both the trigger write and the result read; the
                // service is fetched again inside because bleService may have changed.
                val service = bleService ?: return@withTimeoutOrNull null
                service.writeCharacteristic(
                    characteristic,
                    byteArrayOf(0x01),
                    characteristic.writeType
                ) ?: return@withTimeoutOrNull null

                // The result characteristic is looked up in the same GATT service as the trigger.
                // An 8-byte reply is split into four little-endian shorts: bytes 0x34,0x12 at
                // offset 2i give channel i the value 0x1234 (4660). Any other length gives null.
                gatt.getService(characteristic.service.uuid)
                    ?.getCharacteristic(resultUUID)
                    ?.let { service.readCharacteristic(it) }
                    ?.second
                    ?.let { result ->
                        if (result.size == Short.SIZE_BYTES * 4) ShortArray(4) { i ->
                            ByteBuffer
                                .wrap(ByteArray(Short.SIZE_BYTES) { result[it + Short.SIZE_BYTES * i] })
                                .order(ByteOrder.LITTLE_ENDIAN)
                                .short
                        } else null
                    }
            }

            // Keeps channels 1, 3 and 2 in that order and drops channel 0. Each is read as
            // unsigned, so a raw short of -1 becomes 65535.
            val scanIntArray = scanShortArray?.takeIf { it.size == 4 }?.let {
                @Suppress("MagicNumber")
                IntArray(3) { i ->
                    when (i) {
                        0 -> it[1]
                        1 -> it[3]
                        else -> it[2]
                    }.toUShort().toInt()
                }
            }
            // A reply of the wrong length also yields a null scanShortArray, so it is reported as
            // ERROR_TIMEOUT as well.
            setState(
                DeviceState.IDLE,
                scanShortArray?.let { DeviceStatus.SUCCESS } ?: DeviceStatus.ERROR_TIMEOUT
            )
            scanIntArray
        }
    }

    /**
     * Returns the constant without any exchange with the device.
     */
    override suspend fun unlock(): Byte = 1

    @Suppress("TooGenericExceptionCaught, StringLiteralDuplication")
    override fun onCharacteristicNotify(
        sender: BluetoothLeService,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        // Notifications from any service other than the current one are dropped, so events from an
        // earlier connection cannot change this device's state.
        if (sender != bleService) return

        when (characteristic.uuid) {
            UUID.fromString(GattAttributes.COLOR_USB_CONNECTION_CHARACTERISTIC) -> {
                // Forwards only a change from the stored extPowerState, so repeated identical
                // values raise no event.
                if (DataUtils.bytesToBool(value) != extPowerState) super.onExtPowerStateChanged(this, DataUtils.bytesToBool(value))
            }

            UUID.fromString(GattAttributes.BATTERY_LEVEL_CHARACTERISTIC) -> {
                // The first byte of the value goes to the base class on every notification, with
                // no de-duplication.
                super.onBatteryStateChanged(this, DataUtils.bytesToByte(value).toInt())
            }

            UUID.fromString(GattAttributes.COLOR_READY_CHARACTERISTIC) -> {
                // Changes whether later requestScan calls are accepted.
                scanAvailable = DataUtils.bytesToBool(value)
            }

            UUID.fromString(GattAttributes.COLOR_TEMP_LEVEL_CHARACTERISTIC) -> {
                // Stored as unsigned 16-bit, matching how the factory value is decoded, so the two
                // can be compared directly.
                fieldTemperatureValue = DataUtils.bytesToShort(value).toUShort().toInt()
            }

            else -> {
                // Characteristics not handled here are passed on to the external listener, if one
                // is set.
                characteristicListener?.onCharacteristicNotify(sender, characteristic, value)
            }
        }
    }

    /**
     * The licence check for this device, run by [ConnectWithContextBlock].
     */
    private suspend fun CoroutineScope.connectToDeviceTypeA(): Boolean =
        suspendCoroutineUninterceptedOrReturn<Any?> {
            // Hands this device and the current continuation to the block. Whether the value comes
            // back at once or after suspension, it is cast to Boolean, so any other result throws.
            ConnectWithContextBlock(this@BluetoothDeviceTypeA, it).invoke(this, it)
        } as Boolean

    /**
     * Code 0 maps to the D50 arrays and code 1 to the D65 arrays; any other code, or any missing
     * array, gives null.
     */
    private fun getCalibrationCoefficients(illuminantCode: Int): IDeviceTypeA.CalibrationCoefficients? {
        return when (illuminantCode) {
            0 -> IDeviceTypeA.CalibrationCoefficients(
                d50Coeff1 ?: return null,
                d50Coeff2 ?: return null,
                d50Coeff3 ?: return null
            )

            1 -> IDeviceTypeA.CalibrationCoefficients(
                d65Coeff1 ?: return null,
                d65Coeff2 ?: return null,
                d65Coeff3 ?: return null
            )

            else -> null
        }
    }

    /**
     * A characteristic the device lacks is skipped quietly, but a read that returns null ends with
     * false before the state is set back to IDLE.
     */
    internal suspend fun readIdentifiers(): Boolean {
        val chars = arrayOf(
            UUID.fromString(GattAttributes.COLOR_SERIAL_NUMBER_CHARACTERISTIC),
            UUID.fromString(GattAttributes.COLOR_NOTES_CHARACTERISTIC)
        )

        setState(DeviceState.BUSY_DATA_TRANSFER, DeviceStatus.SUCCESS)

        // Each value is matched by the UUID returned with the read, not by the loop variable, so
        // the value is stored under the characteristic that was actually read.
        chars.forEach { uuid ->
            bleService
                ?.getCharacteristic(uuid)
                ?.let {
                    Pair(
                        bleService ?: return false,
                        it
                    )
                }
                ?.let { (service, characteristic) ->
                    service.readCharacteristic(characteristic)
                        ?: return false
                }
                ?.let { (uuid, value) ->
                    when (uuid) {
                        UUID.fromString(GattAttributes.COLOR_SERIAL_NUMBER_CHARACTERISTIC) -> {
                            // The serial number is kept as a hex string of the raw bytes, not
                            // decoded as text.
                            serialNumberText = DataUtils.bytesToHexString(value)
                        }

                        UUID.fromString(GattAttributes.COLOR_NOTES_CHARACTERISTIC) -> {
                            noteText = DataUtils.bytesToString(value)
                        }
                    }
                }
        }

        setState(DeviceState.IDLE, DeviceStatus.SUCCESS)

        return true
    }

    /**
     * Reads the characteristics one at a time in array order, under the same rule: absent ones are
     * skipped, and a failed read returns false.
     */
    internal suspend fun readDeviceProfile(): Boolean {
        val chars = arrayOf(
            UUID.fromString(GattAttributes.COLOR_READY_CHARACTERISTIC),
            UUID.fromString(GattAttributes.DEVICE_INFO_FIRMWARE_CHARACTERISTIC),
            UUID.fromString(GattAttributes.DEVICE_INFO_HARDWARE_CHARACTERISTIC),
            UUID.fromString(GattAttributes.DEVICE_INFO_SOFTWARE_CHARACTERISTIC),
            UUID.fromString(GattAttributes.BATTERY_LEVEL_CHARACTERISTIC),
            UUID.fromString(GattAttributes.COLOR_USB_CONNECTION_CHARACTERISTIC),
            UUID.fromString(GattAttributes.COLOR_CALIBRATION_X_CHARACTERISTIC),
            UUID.fromString(GattAttributes.COLOR_CALIBRATION_Y_CHARACTERISTIC),
            UUID.fromString(GattAttributes.COLOR_CALIBRATION_Z_CHARACTERISTIC),
            UUID.fromString(GattAttributes.COLOR_CALIBRATION_X2_CHARACTERISTIC),
            UUID.fromString(GattAttributes.COLOR_CALIBRATION_Y2_CHARACTERISTIC),
            UUID.fromString(GattAttributes.COLOR_CALIBRATION_Z2_CHARACTERISTIC),
            UUID.fromString(GattAttributes.COLOR_TEMP_CALIBRATION_CHARACTERISTIC),
        )

        // BUSY_DATA_TRANSFER keeps commands, which require IDLE, from running while the profile is
        // loading.
        setState(DeviceState.BUSY_DATA_TRANSFER, DeviceStatus.SUCCESS)

        chars.forEach { uuid ->
            bleService
                ?.getCharacteristic(uuid)
                ?.let {
                    Pair(
                        bleService ?: return false,
                        it
                    )
                }
                ?.let { (service, characteristic) ->
                    service.readCharacteristic(characteristic)
                        ?: return false
                }
                ?.let { (uuid, value) ->
                    when (uuid) {
                        UUID.fromString(GattAttributes.COLOR_READY_CHARACTERISTIC) -> {
                            scanAvailable = DataUtils.bytesToBool(value)
                        }

                        UUID.fromString(GattAttributes.DEVICE_INFO_FIRMWARE_CHARACTERISTIC) -> {
                            firmwareVersionText = DataUtils.bytesToString(value)
                        }

                        UUID.fromString(GattAttributes.DEVICE_INFO_HARDWARE_CHARACTERISTIC) -> {
                            hardwareVersionText = DataUtils.bytesToString(value)
                        }

                        UUID.fromString(GattAttributes.DEVICE_INFO_SOFTWARE_CHARACTERISTIC) -> {
                            softwareVersionText = DataUtils.bytesToString(value)
                        }

                        UUID.fromString(GattAttributes.BATTERY_LEVEL_CHARACTERISTIC) -> {
                            // At connect time the battery level is queued rather than sent through
                            // onBatteryStateChanged as notifications are.
                            batteryQueue.add(DataUtils.bytesToByte(value).toInt())
                        }

                        UUID.fromString(GattAttributes.COLOR_USB_CONNECTION_CHARACTERISTIC) -> {
                            // Set directly, so no power-change event fires for the first value;
                            // later notifications are compared against it.
                            extPowerState = DataUtils.bytesToBool(value)
                        }

                        UUID.fromString(GattAttributes.COLOR_CALIBRATION_X_CHARACTERISTIC) -> {
                            // Each calibration array is decoded on its own, and coefficientMap
                            // checks only that the arrays are non-null, not their lengths.
                            d50Coeff1 = DataUtils.bytesToDoubleArray(value)
                        }

                        UUID.fromString(GattAttributes.COLOR_CALIBRATION_Y_CHARACTERISTIC) -> {
                            d50Coeff2 = DataUtils.bytesToDoubleArray(value)
                        }

                        UUID.fromString(GattAttributes.COLOR_CALIBRATION_Z_CHARACTERISTIC) -> {
                            d50Coeff3 = DataUtils.bytesToDoubleArray(value)
                        }

                        UUID.fromString(GattAttributes.COLOR_CALIBRATION_X2_CHARACTERISTIC) -> {
                            d65Coeff1 = DataUtils.bytesToDoubleArray(value)
                        }

                        UUID.fromString(GattAttributes.COLOR_CALIBRATION_Y2_CHARACTERISTIC) -> {
                            d65Coeff2 = DataUtils.bytesToDoubleArray(value)
                        }

                        UUID.fromString(GattAttributes.COLOR_CALIBRATION_Z2_CHARACTERISTIC) -> {
                            d65Coeff3 = DataUtils.bytesToDoubleArray(value)
                        }

                        UUID.fromString(GattAttributes.COLOR_TEMP_CALIBRATION_CHARACTERISTIC) -> {
                            // The same unsigned 16-bit decoding as field temperatures, so a raw
                            // 0xFFFF is stored as 65535.
                            factoryTemperatureValue = DataUtils.bytesToShort(value).toUShort().toInt()
                        }
                    }
                }
        }

        // Reached only when every present characteristic was read, so the IDLE/SUCCESS here marks
        // a complete profile.
        setState(DeviceState.IDLE, DeviceStatus.SUCCESS)

        return true
    }

    companion object {
        const val TAG = "BluetoothDeviceTypeA"
    }
}
