/*
 * Checks that a scanner created without a licence stays in ERROR_LICENSE even with Bluetooth
 * permissions granted and the adapter on: each start call returns that state, no listener is ever
 * called, no LE scan callback is registered and no USB device is listed.
 */
package com.dalsatra.universalsdk

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceScannerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun withoutLicenceTheScannerReportsErrorLicenseAndNeverScans() {
        // Permissions and adapter are set up so that the missing licence is left as the only
        // reason for the scanner to refuse.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val scanner = IDeviceScanner.create(app)
        val events = mutableListOf<String>()
        scanner.setOnScannerStateChangeListener(object : IDeviceScanner.OnScannerStateChangeListener {
            override fun onScannerStarted(sender: IDeviceScanner) { events.add("started") }
            override fun onScannerStopped(sender: IDeviceScanner) { events.add("stopped") }
        })
        val listener = object : IDeviceScanner.OnDeviceFoundListener {
            override fun onScanResult(sender: IDeviceScanner, device: IDeviceCompat) { events.add("found") }
        }
        // The state is ERROR_LICENSE from creation, before any start call.
        val state = IDeviceScanner.DeviceScannerState.ERROR_LICENSE
        assertEquals(state, scanner.state)
        // Both start calls return the scanner state, and both return the licence error.
        assertEquals(state, scanner.start(listener, 10_000))
        assertEquals(state, scanner.startSearchForId(listener, "00:11:22:33:44:55", 10_000))
        scanner.stop()
        // The search for one id gives null at once rather than after its period
        assertNull(runBlocking { withTimeout(2_000) { scanner.scanForHardwareId("00:11:22:33:44:55", 60_000) } })
        assertTrue(events.isEmpty())
        // The shadow lists every scan callback registered with the adapter's LE scanner, and none
        // may be there.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        assertTrue(scanner.listUsbDevices().isEmpty())
    }
}
