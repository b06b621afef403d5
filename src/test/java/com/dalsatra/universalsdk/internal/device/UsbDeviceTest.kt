package com.dalsatra.universalsdk.internal.device

import android.content.ComponentName
import android.os.Looper
import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.internal.DataUtils
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.SerialService
import com.dalsatra.universalsdk.internal.driver.DriverMini3
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbDeviceStandIn.Manager::class])
class UsbDeviceTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Entries are added from whatever thread the device reports on, so adds are synchronized; the
     * tests read the last entry only after the call has returned.
     */
    private val statuses = mutableListOf<Pair<DeviceState, DeviceStatus>>()
    private val listener = object : OnInternalStateChangeListener {
        override fun onConnectionStateChanged(sender: Any, newState: DeviceState, status: DeviceStatus) {
            synchronized(statuses) { statuses.add(newState to status) }
        }
    }
    /**
     * Twenty bytes, 0 to 19, given in answer to serial-number reads; the tests expect serialNumber
     * to be their hex string.
     */
    private val serial = ByteArray(20) { it.toByte() }

    @Before
    fun handInSerialService() {
        val service = Robolectric.setupService(SerialService::class.java)
        // With this, a device that binds to SerialService gets this service's binder.
        shadowOf(context).setComponentNameAndServiceForBindService(
            ComponentName(context, SerialService::class.java), service.onBind(null))
    }

    /** Runs block on the IO dispatcher while the main looper delivers the service binding. */
    private fun <T> idling(block: suspend () -> T): T {
        // The test runs on the main looper's thread, so a plain runBlocking there would keep the
        // looper from delivering the binding; instead the block runs on IO while this loop idles
        // the looper every 5 ms until the block finishes.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The result is already complete, so this only unwraps its value or rethrows its
        // exception.
        return runBlocking { result.await() }
    }

    private fun typeA(type: DeviceType, reply: (ByteArray) -> ByteArray?) =
        UsbDeviceTypeA(context, CdcAcmSerialDriver(UsbDeviceStandIn(type, reply).attach().device), type)

    @Test
    fun typeAConnectReadsSerialAndNoteThenStopsAtTheLicence() {
        // A type A frame's first byte is its command; only serial and notes reads are answered,
        // and every other command gets no reply.
        val device = typeA(DeviceType.MINI) {
            when (it[0]) {
                IDeviceTypeA.CommandTypeA.READ_SERIAL.value -> serial
                IDeviceTypeA.CommandTypeA.READ_NOTES.value -> "note A".toByteArray()
                else -> null
            }
        }
        assertFalse(idling { device.connect(listener) })
        assertEquals(DataUtils.bytesToHexString(serial), device.serialNumber)
        assertEquals("note A", device.note)
        assertEquals(DeviceState.DISCONNECTED to DeviceStatus.ERROR_UNAUTHORIZED, statuses.last())
    }

    @Test
    fun typeAFirmwareAbove4ReadsTheSavedTemperature() {
        val device = typeA(DeviceType.MINI2) {
            if (it[0] == IDeviceTypeA.CommandTypeA.READ_SAVED_TEMPERATURE.value) byteArrayOf(0x60, 0x09) else null
        }
        idling { device.connectInternal(listener) }
        // The firmware is set by reflection on the already connected device, so both versions run
        // over one connection.
        for ((firmware, saved) in listOf("F5.0.3" to 2400, "F4.1.0" to null)) {
            ReflectionHelpers.setField(device, "firmwareVersionValue", firmware) // as the device reports it
            assertEquals(firmware, saved, idling { device.readSavedTemperature() })
        }
    }

    @Test
    fun typeBConnectReadsParametersThenStopsAtTheLicence() {
        val type = DeviceType.MINI3
        // Each type B command reaches the reply as one whole write, so it is matched on full
        // content: GET_PARAMETER with 0x03, 0x21 is answered with the note, GET_PARAMETER with
        // 0x02, 0x21 with the serial, and an unlock with status 1.
        val driver = CdcAcmSerialDriver(UsbDeviceStandIn(type) {
            when {
                it[0] == IDeviceTypeB.CommandTypeB.DEVICE_UNLOCK.value -> byteArrayOf(1)
                it.contentEquals(byteArrayOf(IDeviceTypeB.CommandTypeB.GET_PARAMETER.value, 0x03, 0x21)) -> "note B".toByteArray()
                it.contentEquals(byteArrayOf(IDeviceTypeB.CommandTypeB.GET_PARAMETER.value, 0x02, 0x21)) -> serial
                else -> null
            }
        }.attach().device)
        val device = UsbDeviceTypeB(context, driver, type)
        assertFalse(idling { device.connect(listener) })
        assertEquals(DataUtils.bytesToHexString(serial), device.serialNumber)
        assertEquals("note B", device.note)
        assertEquals(DeviceState.DISCONNECTED to DeviceStatus.ERROR_UNAUTHORIZED, statuses.last())
    }

    @Test
    fun typeBLedTestWritesTheFeedbackCommandAndLeavesTheDeviceIdle() {
        val commands = mutableListOf<ByteArray>()
        // Every command, including any sent while connecting, is recorded and answered with 1, so
        // single() below also checks that connectInternal wrote nothing.
        val driver = CdcAcmSerialDriver(UsbDeviceStandIn(DeviceType.MINI3) {
            commands.add(it)
            byteArrayOf(1)
        }.attach().device)
        val device = UsbDeviceTypeB(context, driver, DeviceType.MINI3)
        idling { device.connectInternal(listener) }
        assertEquals(CommandStatus.SUCCESS, idling { DriverMini3(device).ledTestSuspend() }.status)
        assertEquals(IDeviceTypeB.CommandTypeB.FEEDBACK_TEST.value, commands.single()[0])
        assertEquals(DeviceState.IDLE, device.state)
    }

    @Test
    fun requestScanOverSerialReadsChannelsAndASerialErrorDropsTheConnection() {
        val commands = mutableListOf<ByteArray>()
        // Bytes 2–3, 4–5 and 6–7 hold 1, 3 and 65535, low byte first, and the scan is expected
        // back as 1, 65535, 3. The reply reads answer each time a command comes in, so reassigning
        // it changes the later scans.
        var answer = byteArrayOf(0, 0, 1, 0, 3, 0, 0xFF.toByte(), 0xFF.toByte())
        val device = typeA(DeviceType.MINI) {
            commands.add(it)
            answer
        }
        idling { device.connectInternal(listener) }
        assertArrayEquals(intArrayOf(1, 65535, 3), idling { device.requestScan() })
        // This is checked before the later scans add their own commands to the list.
        assertEquals(IDeviceTypeA.CommandTypeA.REQUEST_SCAN.value, commands.single()[0])

        // An answer that stops part way times out, and the device is idle again
        answer = answer.copyOf(4)
        // Four bytes are half of the eight above; withTimeout throws and fails the test if
        // requestScan has not given up on its own within 20 s.
        assertNull(idling { withTimeout(20_000) { device.requestScan() } })
        assertEquals(DeviceState.IDLE, device.state)

        (UsbDeviceStandIn.attached ?: return).unplugged = true
        assertNull(idling { device.requestScan() })
        assertEquals(DeviceState.DISCONNECTED to DeviceStatus.ERROR_DROPPED_CONNECTION, statuses.last())
    }
}
