package com.dalsatra.universalsdk.internal.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import com.dalsatra.universalsdk.internal.GattAttributes
import java.util.UUID
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * Test stand-in for a Bluetooth LE colour device (not a real one): it plays the GATT peripheral
 * through Robolectric's Bluetooth shadows. It offers the services and characteristics given in
 * [values] (each readable, writable and notifying, answering reads with its value), puts [scan]
 * on the data characteristic when a type A scan is requested, answers each type B command with
 * status 1 notified on both status characteristics, and reports connection changes (or refuses
 * connections) on the main looper.
 */
internal class FakeBlePeripheral(
    val address: String,
    private val values: Map<String, Map<String, ByteArray>>,
    private val scan: ByteArray = ByteArray(8)
) {
    /**
     * Stays null until the library's first connection attempt reaches accept.
     */
    var gatt: BluetoothGatt? = null
    /** When set, every connection attempt fails as one out of range would. */
    var refuse = false
    /**
     * This is the library's own callback. The wrapper below calls it after adding the peripheral's
     * behaviour.
     */
    private lateinit var client: BluetoothGattCallback
    private val main = Handler(Looper.getMainLooper())

    init {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        // Intercepts every connectGatt to this address; the test relies on a later
        // FakeBlePeripheral for the address taking over its connections.
        Shadow.extract<ShadowBluetoothDevice>(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
    }

    private fun accept(gatt: BluetoothGatt) {
        this.gatt = gatt
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        // Services are rebuilt on each attempt, so every connection starts from the values in the
        // map.
        values.forEach { (serviceUuid, characteristics) ->
            val service = BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            characteristics.forEach { (uuid, value) ->
                val characteristic = BluetoothGattCharacteristic(
                    UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
                )
                // The configuration descriptor is what the library writes to turn notifications
                // on.
                characteristic.addDescriptor(BluetoothGattDescriptor(
                    UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIGURATION),
                    BluetoothGattDescriptor.PERMISSION_WRITE
                ))
                // This stored value is what reads return.
                @Suppress("DEPRECATION")
                characteristic.value = value
                service.addCharacteristic(characteristic)
                // Without this, turning on notification for the characteristic is refused.
                shadow.allowCharacteristicNotification(characteristic)
            }
            shadow.addDiscoverableService(service)
        }
        client = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                client.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
                client.onServicesDiscovered(gatt, status)

            override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
                client.onCharacteristicRead(gatt, c, value, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                client.onDescriptorWrite(gatt, descriptor, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                when (c.uuid.toString()) {
                    // The scan bytes are stored before the library hears the write finished, so
                    // its following read of the data characteristic gets them.
                    GattAttributes.COLOR_INIT_SCAN_CHARACTERISTIC ->
                        @Suppress("DEPRECATION")
                        c.service.getCharacteristic(UUID.fromString(GattAttributes.COLOR_DATA_CHARACTERISTIC)).value = scan
                    // These notifications are posted, so they arrive after the write callback
                    // below returns.
                    GattAttributes.SPECTRO_COMMAND_CHARACTERISTIC -> listOf(
                        GattAttributes.SPECTRO_SCAN_STATUS_CHARACTERISTIC,
                        GattAttributes.SPECTRO_SETTING_STATUS_CHARACTERISTIC
                    ).forEach { notify(it, byteArrayOf(1)) }
                }
                client.onCharacteristicWrite(gatt, c, status)
            }
        })
        // Posted so the connection result comes after connectGatt returns. Refusal reports a
        // disconnect with a non-success status.
        main.post {
            if (refuse) client.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
            else shadow.notifyConnection(address)
        }
    }

    /**
     * Sends a notification of [value] on the characteristic [uuid].
     */
    fun notify(uuid: String, value: ByteArray) = main.post {
        // A notification sent before any connection is dropped.
        val gatt = gatt ?: return@post
        // Throws NoSuchElementException if no offered service has this characteristic.
        val characteristic = gatt.services.firstNotNullOf { it.getCharacteristic(UUID.fromString(uuid)) }
        client.onCharacteristicChanged(gatt, characteristic, value)
    }

    /**
     * Drops the link, as a device going out of range.
     */
    fun drop() = main.post { gatt?.let { Shadow.extract<ShadowBluetoothGatt>(it).notifyDisconnection(address) } }
}
