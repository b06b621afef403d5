/*
 * Tests the BLE device classes against FakeBlePeripheral, which answers GATT reads, writes and
 * notifications from the service maps declared here. A BluetoothLeService instance is bound
 * through Robolectric. The device calls are suspend functions, so pump runs each one on an IO
 * coroutine while it keeps idling the main looper, where binds and GATT callbacks are delivered.
 * The connect tests check that identifiers are read before connect stops at the licence, a name
 * mismatch, refusals or a dropped link. linkBehindCheck opens a link by hand so that scans, the
 * LED test and type B commands can be exercised past that stop. Every state change the listener
 * receives is recorded in states, and the tests assert its last entry.
 */
package com.dalsatra.universalsdk.internal.device

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.content.ComponentName
import android.os.Looper
import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.internal.BluetoothLeService
import com.dalsatra.universalsdk.internal.GattAttributes as G
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.driver.DriverMini
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothDeviceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val address = "00:11:22:33:44:55"
    private lateinit var service: BluetoothLeService
    /**
     * Each state and status pair passed to the listener, in order; the tests look only at the last
     * one.
     */
    private val states = mutableListOf<Pair<DeviceState, DeviceStatus>>()
    private val listener = object : OnInternalStateChangeListener {
        override fun onConnectionStateChanged(sender: Any, newState: DeviceState, status: DeviceStatus) {
            states.add(newState to status)
        }
    }

    /**
     * The GATT layout for a type A device: name, firmware, battery level and the colour service.
     * The name "Mini" is what lets a MINI pass the name check, and the serial bytes 0x12, 0x34,
     * 0xAB read back as "1234AB".
     */
    private val typeA = mapOf(
        G.GENERIC_ACCESS to mapOf(G.GENERIC_DEVICE_NAME_CHARACTERISTIC to "Mini".toByteArray()),
        G.DEVICE_INFO_SERVICE to mapOf(G.DEVICE_INFO_FIRMWARE_CHARACTERISTIC to "1.4.2".toByteArray()),
        G.BATTERY_SERVICE to mapOf(G.BATTERY_LEVEL_CHARACTERISTIC to byteArrayOf(85)),
        G.COLOR_SERVICE to mapOf(
            G.COLOR_INIT_SCAN_CHARACTERISTIC to byteArrayOf(0),
            G.COLOR_DATA_CHARACTERISTIC to ByteArray(8),
            G.COLOR_SET_LED_CHARACTERISTIC to byteArrayOf(0),
            G.COLOR_USB_CONNECTION_CHARACTERISTIC to byteArrayOf(0),
            G.COLOR_READY_CHARACTERISTIC to byteArrayOf(1),
            G.COLOR_SERIAL_NUMBER_CHARACTERISTIC to byteArrayOf(0x12, 0x34, 0xAB.toByte()),
            G.COLOR_NOTES_CHARACTERISTIC to "note A".toByteArray(),
        ),
    )

    /**
     * The type B layout. Every device-info characteristic holds "SP2-0042" and most spectro
     * characteristics hold two zero bytes. The setting key, the setting value and the spectral
     * variable hold distinct values that the tests look for in the note and the legacy spectral
     * read.
     */
    private val typeB = mapOf(
        G.GENERIC_ACCESS to mapOf(G.GENERIC_DEVICE_NAME_CHARACTERISTIC to "Spectro 2".toByteArray()),
        G.DEVICE_INFO_SERVICE to listOf(
            G.DEVICE_INFO_SERIAL_CHARACTERISTIC, G.DEVICE_INFO_FIRMWARE_CHARACTERISTIC,
            G.DEVICE_INFO_HARDWARE_CHARACTERISTIC, G.DEVICE_INFO_SOFTWARE_CHARACTERISTIC
        ).associateWith { "SP2-0042".toByteArray() },
        G.BATTERY_SERVICE to mapOf(G.BATTERY_LEVEL_CHARACTERISTIC to byteArrayOf(90)),
        G.SPECTRO_SERVICE to listOf(
            G.SPECTRO_POWER_STATE_CHARACTERISTIC, G.SPECTRO_SCAN_STATUS_CHARACTERISTIC,
            G.SPECTRO_SETTING_STATUS_CHARACTERISTIC, G.SPECTRO_COMMAND_CHARACTERISTIC, G.SPECTRO_SETTING_INDEX_CHARACTERISTIC
        ).associateWith { byteArrayOf(0, 0) } + mapOf(
            G.SPECTRO_SETTING_KEY_CHARACTERISTIC to byteArrayOf(0x03, 0x21),
            G.SPECTRO_SETTING_VALUE_CHARACTERISTIC to "note B".toByteArray(),
            G.SPECTRO_SCAN_SPEC_VAR_CHARACTERISTIC to byteArrayOf(10, 20, 30, 40),
        ),
    )

    @Before
    fun setUp() {
        // Both Bluetooth permissions are granted up front. The bound binder comes from the same
        // service instance the tests keep in service, so they can call it directly.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        service = Robolectric.setupService(BluetoothLeService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BluetoothLeService::class.java), service.onBind(null))
    }

    /** Runs [block] off the main thread while the main looper delivers binds and GATT events. */
    private fun <T> pump(block: suspend () -> T): T {
        // The block runs on Dispatchers.IO because it waits for events that the main looper
        // delivers. Running it on the test thread would block the very looper it needs.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        // Idles, then sleeps 2 ms, and checks for completion after each round.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        } while (!result.isCompleted)
        // The block has already completed, so await returns at once and rethrows any exception
        // from the block on the test thread.
        return runBlocking { result.await() }
    }

    /** Opens the link the way connect does, without the licence check. */
    private fun linkBehindCheck(device: BluetoothDeviceCommon) = pump {
        // The service is set directly instead of through a bind. connect must return SUCCESS for
        // the rest of the test to be meaningful.
        device.bleService = service
        assertEquals(BluetoothLeService.GattStatus.SUCCESS, service.connect(address))
        // Discovers the GATT services so later reads and writes can find their characteristics. It
        // then routes notifications to the device and marks it IDLE with SUCCESS, the state the
        // command methods are tested from.
        service.getSupportedGattServices()
        service.onCharacteristicNotifyListener = device
        device.setState(DeviceState.IDLE, DeviceStatus.SUCCESS)
    }

    @Test
    fun typeAConnectReadsIdentifiersAndStopsAtTheLicence() {
        // Constructed only for its side effect; the device below reaches it by the same address.
        FakeBlePeripheral(address, typeA)
        val device = BluetoothDeviceTypeA(app, address, DeviceType.MINI)
        // connect returns false with ERROR_UNAUTHORIZED, yet the serial number and note are
        // already set. The identifiers are therefore read before the licence check ends the
        // attempt.
        assertFalse(pump { device.connect(listener) })
        assertEquals(DeviceState.DISCONNECTED to DeviceStatus.ERROR_UNAUTHORIZED, states.last())
        assertEquals("1234AB", device.serialNumber)
        assertEquals("note A", device.note)

        // The advertised name must match the device type
        states.clear()
        assertFalse(pump { BluetoothDeviceTypeA(app, address, DeviceType.PRO).connect(listener) })
        assertEquals(DeviceState.DISCONNECTED to DeviceStatus.ERROR_UNSUPPORTED_DEVICE, states.last())
    }

    @Test
    fun typeAScanAndDriverLedTestRunOverTheLink() {
        val scan = byteArrayOf(1, 0, 2, 0, 3, 0, -1, -1) // channels 1, 2, 3, 65535
        // The third argument is the scan reply, passed beside the type A layout.
        val peripheral = FakeBlePeripheral(address, typeA, scan)
        val device = BluetoothDeviceTypeA(app, address, DeviceType.MINI)
        linkBehindCheck(device)
        assertEquals(null, pump { device.requestScan() }) // the device has not said it is ready
        // The ready flag, battery level and USB connection state all come from notifications,
        // which reach the device only when a pump idles the looper.
        peripheral.notify(G.COLOR_READY_CHARACTERISTIC, byteArrayOf(1))
        peripheral.notify(G.BATTERY_LEVEL_CHARACTERISTIC, byteArrayOf(42))
        peripheral.notify(G.COLOR_USB_CONNECTION_CHARACTERISTIC, byteArrayOf(1))
        // An empty block just drains the queued notifications.
        pump { }
        assertEquals(42, device.batteryLevel)
        // A USB connection value of 1 shows up as extPowerState true.
        assertTrue(device.extPowerState)

        // From channels 1, 2, 3 and 65535, the scan returns the second, fourth and third, in that
        // order; the first channel does not appear.
        assertArrayEquals(intArrayOf(2, 65535, 3), pump { device.requestScan() })
        // The driver's LED test must succeed over the same link, and afterwards the device must be
        // back at IDLE.
        assertEquals(CommandStatus.SUCCESS, pump { DriverMini(device).ledTestSuspend() }.status)
        assertArrayEquals(byteArrayOf(0), shadowOf(peripheral.gatt).latestWrittenBytes) // LEDs off again
        assertEquals(DeviceState.IDLE, device.state)
    }

    @Test
    fun typeBConnectReadsIdentifiersAndStopsAtTheLicence() {
        FakeBlePeripheral(address, typeB)
        val device = BluetoothDeviceTypeB(app, address, DeviceType.SPECTRO2)
        assertFalse(pump { device.connect(listener) })
        assertEquals(DeviceState.DISCONNECTED to DeviceStatus.ERROR_UNAUTHORIZED, states.last())
        assertEquals("SP2-0042", device.serialNumber)
        assertEquals("note B", device.note)
    }

    @Test
    fun typeBCommandsAreAnsweredOnTheirStatusCharacteristic() {
        // Removes the setting-index characteristic from the spectro service so that getParameter
        // has something missing to hit.
        val withoutIndex = typeB.getValue(G.SPECTRO_SERVICE) - G.SPECTRO_SETTING_INDEX_CHARACTERISTIC
        val peripheral = FakeBlePeripheral(address, typeB + (G.SPECTRO_SERVICE to withoutIndex))
        val device = BluetoothDeviceTypeB(app, address, DeviceType.SPECTRO2)
        linkBehindCheck(device)
        // A parameter whose characteristic is missing gives null and leaves the device idle
        assertNull(pump { device.getParameter(IDeviceTypeB.DeviceParameter(0x2103)) })
        // unlock must return the status byte 1, and its command bytes must be the last thing
        // written to the GATT.
        assertEquals(1.toByte(), pump { device.unlock() })
        assertArrayEquals(IDeviceTypeB.UNLOCK_APPLICATION, shadowOf(peripheral.gatt).latestWrittenBytes)
        // The legacy scan start also answers with status 1 on its status characteristic.
        assertEquals(1.toByte(), pump { device.startScanLegacy() })
        // The legacy spectral read returns the spectral-variable bytes unchanged.
        assertArrayEquals(byteArrayOf(10, 20, 30, 40), pump { device.getSpectralDataLegacy() })
        assertEquals(DeviceState.IDLE, device.state)
    }

    @Test
    fun refusedConnectionGivesUpAfterFiveAttempts() {
        // With refuse set, every attempt fails. Five GATT objects on the remote device show that
        // connect opened one per attempt before reporting ERROR_MAX_ATTEMPTS.
        FakeBlePeripheral(address, typeA).refuse = true
        assertFalse(pump { BluetoothDeviceTypeA(app, address, DeviceType.MINI).connect(listener) })
        assertEquals(DeviceState.DISCONNECTED to DeviceStatus.ERROR_MAX_ATTEMPTS, states.last())
        assertEquals(5, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).bluetoothGatts.size)

        // A link whose service discovery cannot start ends the connect instead of waiting
        FakeBlePeripheral(address, mapOf())
        // An empty service map gives the link nothing to discover. withTimeout caps the wait at 5
        // seconds, so a connect that never returns fails the test instead of hanging it.
        assertFalse(pump { withTimeout(5_000) { BluetoothDeviceTypeA(app, address, DeviceType.MINI).connect(listener) } })
        assertEquals(DeviceState.DISCONNECTED to DeviceStatus.ERROR_TIMEOUT, states.last())
    }

    @Test
    fun droppedLinkReportsDroppedConnection() {
        val peripheral = FakeBlePeripheral(address, typeA)
        // An anonymous subclass whose unlock returns 1 and which ignores notifications, so here
        // connect returns true, unlike the typed devices above.
        val device = object : BluetoothDeviceCommon(app, address, DeviceType.MINI) {
            override suspend fun unlock(): Byte = 1
            override fun onCharacteristicNotify(sender: BluetoothLeService, characteristic: BluetoothGattCharacteristic, value: ByteArray) {}
        }
        assertTrue(pump { device.connect(listener) })
        // drop ends the link from the peripheral side, and the empty pump delivers the resulting
        // disconnect callback.
        peripheral.drop()
        pump { }
        assertEquals(DeviceState.DISCONNECTED to DeviceStatus.ERROR_DROPPED_CONNECTION, states.last())
    }
}
