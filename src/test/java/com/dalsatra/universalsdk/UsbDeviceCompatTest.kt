/*
 * Drives DeviceCompat over USB serial, with UsbDeviceStandIn and its Manager shadow supplying the
 * attached device and its permission state. One test checks that, without a licence, the scanner
 * lists no USB devices. A driver found through a probe table must still wrap into a DeviceCompat
 * with the expected id, type and interface. The other test walks the permission flow: connect
 * stops at the licence, connectWithPermission asks for permission, a denial reports ERROR_INTERNAL
 * and a grant goes on to read the device. Permission answers arrive as broadcasts that are
 * delivered by idling the main looper.
 */
package com.dalsatra.universalsdk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import com.dalsatra.universalsdk.internal.DataUtils
import com.dalsatra.universalsdk.internal.SerialService
import com.dalsatra.universalsdk.internal.device.IDeviceTypeA
import com.dalsatra.universalsdk.internal.device.UsbDeviceStandIn
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.UsbSerialProber
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.lang.ref.SoftReference

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbDeviceStandIn.Manager::class])
class UsbDeviceCompatTest {
    private val context = RuntimeEnvironment.getApplication()
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Every status passed to onDisconnected, in order. The tests read it to see how each attempt
     * ended.
     */
    private val statuses = mutableListOf<DeviceStatus>()
    private val listener = object : IDeviceCompat.OnDeviceStateChangeListener {
        override fun onConnected(sender: IDeviceCompat) {}
        override fun onDisconnected(sender: IDeviceCompat, status: DeviceStatus) { statuses.add(status) }
        override fun onBatteryStateChanged(sender: IDeviceCompat, newState: Int) {}
        override fun onExtPowerStateChanged(sender: IDeviceCompat, newState: Boolean) {}
    }

    /**
     * Broadcasts the permission answer under the USB_PERMISSION action, limited to this package.
     * It then idles the main looper so the receiver runs before the caller checks statuses.
     */
    private fun permissionAnswer(granted: Boolean) {
        context.sendBroadcast(Intent("com.dalsatra.universalsdk.USB_PERMISSION").setPackage(context.packageName)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun usbListingStaysBehindTheLicenceAndAProbedDriverGivesAUsbDeviceCompat() {
        val device = UsbDeviceStandIn(DeviceType.MINI3) { null }.attach().device
        // No licence is active, so the scanner returns an empty list even though a MINI3 is
        // attached.
        assertTrue(IDeviceScanner.create(context).listUsbDevices().isEmpty())

        // The table maps 0x2AF6 and the MINI3 usbPid to the CDC ACM driver, so exactly one driver
        // must be found; single() fails the test otherwise.
        val table = ProbeTable().addProduct(0x2AF6, DeviceType.MINI3.usbPid, CdcAcmSerialDriver::class.java)
        val compat = DeviceCompat(context, UsbSerialProber(table).findAllDrivers(usbManager).single())
        // The expected id ends with the attached device's deviceId as four upper-case hex digits.
        assertEquals("2AF6:0003:%04X".format(device.deviceId), compat.id)
        assertEquals(DeviceType.MINI3, compat.type)
        assertEquals(InterfaceType.USB_CDC, compat.interfaceType)
    }

    @Test
    fun missingUsbPermissionIsAskedForThenADenialIsAnInternalErrorAndAGrantGoesOnToTheDevice() {
        // Twenty bytes from 0x10 to 0x23; the serial number the test expects is their hex string.
        val serial = ByteArray(20) { (0x10 + it).toByte() }
        // The responder picks its reply by the first byte of each command. The serial and notes
        // reads get fixed replies, and any other command gets null.
        val standIn = UsbDeviceStandIn(DeviceType.MINI) {
            when (it[0]) {
                IDeviceTypeA.CommandTypeA.READ_SERIAL.value -> serial
                IDeviceTypeA.CommandTypeA.READ_NOTES.value -> "note".toByteArray()
                else -> null
            }
        }.attach(hasPermission = false)
        // Binds SerialService through the shadow, so the DeviceCompat reaches this service
        // instance inside the test.
        val service = Robolectric.setupService(SerialService::class.java)
        shadowOf(context).setComponentNameAndServiceForBindService(
            ComponentName(context, SerialService::class.java), service.onBind(null))
        val compat = DeviceCompat(context, CdcAcmSerialDriver(standIn.device))
        // Without a licence, the first connect ends with exactly one ERROR_LICENSE disconnect once
        // the looper is idled.
        compat.connect(listener)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(DeviceStatus.ERROR_LICENSE), statuses)

        // a disconnect callback clears the listener; the steps behind the check hand it in again
        compat._extStateListenerReference = SoftReference(listener)
        compat.connectWithPermission()
        compat.connectWithPermission() // a second request before the answer
        // The denial must be reported through onDisconnected as ERROR_INTERNAL.
        permissionAnswer(false)
        assertEquals(DeviceStatus.ERROR_INTERNAL, statuses.last())

        compat._extStateListenerReference = SoftReference(listener)
        compat.connectWithPermission()
        // Marks the device as permitted before the grant is broadcast, so the work that continues
        // after the answer finds permission in place.
        standIn.attach(hasPermission = true)
        permissionAnswer(true)
        // The work after a grant continues in the background. The test therefore polls for up to
        // 20 seconds, sleeping 5 ms and idling the looper each round, until ERROR_UNAUTHORIZED
        // appears.
        val end = System.currentTimeMillis() + 20_000
        while (DeviceStatus.ERROR_UNAUTHORIZED !in statuses && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The serial number must have been read from the device before the attempt ended, as the
        // hex string of the reply bytes.
        assertEquals(DataUtils.bytesToHexString(serial), compat.serialNumber)
    }
}
