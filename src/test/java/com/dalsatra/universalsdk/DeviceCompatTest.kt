/*
 * Drives DeviceCompat on virtual type A devices under Robolectric, getting past the licence check
 * by doing by hand what connect() does once it has passed, then running each command class on the
 * device's own coroutine scope. Every callback goes to a Recorder, which logs the event and
 * whether it came on the main thread, and await() pumps the main looper so that callbacks posted
 * there are delivered. The last test calls the public entries without a licence and checks the
 * errors they report. A shared-preferences file is cleared after each test so nothing stored there
 * carries into the next test.
 */
package com.dalsatra.universalsdk

import android.content.Context
import android.os.Looper
import com.dalsatra.universalsdk.internal.AnalyticsUtils
import java.lang.ref.SoftReference
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the command classes on a DeviceCompat built for a virtual device, as DeviceCompat runs them
 * behind its licence check; the public entries are checked for that licence check.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceCompatTest {
    /**
     * Robolectric's application, used both to build devices and to reach shared preferences.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    /** Records callbacks, each with whether it ran on the main thread */
    private class Recorder : IDeviceCompat.OnDeviceStateChangeListener, OnDeviceResultListener {
        val events = mutableListOf<String>()
        var onMain = true
        var status: CommandStatus? = null
        var measurements: Map<ScanMode, IMeasurementData>? = null
        private fun log(event: String) {
            // The check is ANDed in, so a single callback off the main thread keeps onMain false
            // for the rest of the test.
            onMain = onMain && Looper.myLooper() == Looper.getMainLooper()
            events.add(event)
        }
        override fun onConnected(sender: IDeviceCompat) = log("connected")
        override fun onDisconnected(sender: IDeviceCompat, status: DeviceStatus) = log("disconnected $status")
        override fun onBatteryStateChanged(sender: IDeviceCompat, newState: Int) = log("battery $newState")
        override fun onExtPowerStateChanged(sender: IDeviceCompat, newState: Boolean) = log("power $newState")
        override fun onDeviceResult(status: CommandStatus, measurements: Map<ScanMode, IMeasurementData>?) {
            log("result $status")
            // command() waits for status to become non-null, so the measurements are read together
            // with the status they came with.
            this.status = status
            this.measurements = measurements
        }
    }

    /**
     * commit() writes at once, before the next test starts, and the trailing let turns its Boolean
     * into Unit, since JUnit runs only test methods that return void.
     */
    @After
    fun tearDown() = context.getSharedPreferences("com.dalsatra.universalsdk.qcpreferences", 0).edit().clear().commit().let { }

    /** Runs the main looper until [done] or 10 s have passed */
    private fun await(done: () -> Boolean) {
        // The deadline is wall-clock time, because the work runs on the device's scope as well as
        // on the main looper.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            // Runs every message posted to the main looper, which is where the device delivers its
            // callbacks.
            shadowOf(Looper.getMainLooper()).idle()
            // Gives the device's background work time to move on between checks.
            Thread.sleep(5)
        }
        // Fails the test on a timeout instead of letting it go on with a half-finished command.
        assertTrue("timed out", done())
    }

    /** What connect() does once the licence check has passed */
    private fun connected(type: DeviceType, recorder: Recorder = Recorder()): DeviceCompat {
        val device = DeviceCompat(context, type)
        // The tracker and listener are set as connect() would set them after the licence check, so
        // the callbacks come to the recorder.
        device.analyticsTracker = AnalyticsUtils.Tracker(context)
        device._extStateListenerReference = SoftReference(recorder)
        // Starting the scope starts the connection; its first and only event so far must be
        // "connected".
        device.startScope()
        await { recorder.events.isNotEmpty() }
        assertEquals(listOf("connected"), recorder.events)
        return device
    }

    /** Launches a command on the device's scope, as DeviceCompat does, and waits for its result */
    private fun command(device: DeviceCompat, action: suspend (OnDeviceResultListener) -> Unit): Recorder =
        Recorder().also { recorder ->
            device.coroutineScope!!.launch { action(recorder) }
            await { recorder.status != null }
            // Every callback, results included, must have come on the main thread.
            assertTrue(recorder.onMain)
        }

    @Test
    fun connectsEveryTypeAVirtualDeviceWithItsInfoAndDisconnects() {
        // Each type A type the virtual device offers is connected, checked and disconnected in
        // turn.
        for (type in listOf(DeviceType.MINI, DeviceType.MINI2, DeviceType.PRO, DeviceType.PRO2, DeviceType.QC)) {
            val recorder = Recorder()
            val device = connected(type, recorder)
            assertEquals(DeviceState.IDLE, device.state)
            assertEquals(type, device.type)
            assertEquals("", device.id)
            assertEquals(InterfaceType.UNDEFINED, device.interfaceType)
            // Values the virtual devices report for every type A type.
            assertEquals(-20, device.rssi)
            assertEquals(40, device.serialNumber.length)
            assertEquals(90, device.batteryLevel)
            assertTrue(device.powerState)
            // Only the Pro has an empty note.
            assertEquals(type == DeviceType.PRO, device.note.isEmpty())
            assertEquals("S1.0.0", device.softwareVersion.string)
            // Only the Mini 2, Pro 2 and QC report a scan temperature, 1400.
            assertEquals(type in listOf(DeviceType.MINI2, DeviceType.PRO2, DeviceType.QC), device.scanTemperature == 1400f)
            assertEquals(type == DeviceType.QC, device.referenceDate != null)
            // Type A devices give no scan count.
            assertNull(device.scanCount)

            // the device's battery and power notices reach the listener; the level is the driver's
            device.internalStateListener.onBatteryStateChanged(device, 10)
            // Each notice must come out as one event, so three events are expected after
            // "connected".
            device.internalStateListener.onExtPowerStateChanged(device, true)
            await { recorder.events.size == 3 }
            device.disconnect()
            await { recorder.events.size == 4 }
            // The order shows the listener is called once per notice, with the disconnect last.
            assertEquals(listOf("connected", "battery 90", "power true", "disconnected SUCCESS"), recorder.events)
            assertTrue(recorder.onMain)
            assertEquals(DeviceState.DISCONNECTED, device.state)
        }
    }

    @Test
    fun commandsRunThroughTheirActionsOnAVirtualQc() {
        val device = connected(DeviceType.QC)
        // The LED test must succeed before any scan.
        assertEquals(CommandStatus.SUCCESS, command(device) { l -> LedTestAction(device, l)() }.status)

        // An empty mode array still measures, and the result holds an M2 measurement that converts
        // to CIELAB.
        val measured = command(device) { l -> MeasureAction(arrayOf(), device, l)() }
        assertEquals(CommandStatus.SUCCESS, measured.status)
        assertNotNull(measured.measurements!![ScanMode.M2]!!.toColorData(ReferenceWhite.D50_2, IColorData.ColorType.CIELAB))
        // The QC offers no M1, so asking for it is refused with ERROR_NOT_SUPPORTED.
        assertEquals(CommandStatus.ERROR_NOT_SUPPORTED,
            command(device) { l -> MeasureAction(arrayOf(ScanMode.M1), device, l)() }.status)

        assertEquals(CommandStatus.SUCCESS,
            command(device) { l -> TemperatureCompensationCoroutine(device, false, l).execute() }.status)
        // The QC takes the command and the flag follows it.
        assertFalse(device.temperatureCompensationEnabled)
        assertEquals(CommandStatus.ERROR_NOT_SUPPORTED,
            command(device) { l -> SetHapticFeedbackAction(device, true, l)() }.status)
        assertEquals(CommandStatus.ERROR_NOT_SUPPORTED,
            command(device) { l -> SetRgbFeedbackAction(device, true, l)() }.status)

        // field calibration against a tile for this device, within any delta
        val tile = "{\"serial\":\"${device.serialNumber}\",\"scanTemp\":1400,\"xD50\":12315,\"yD50\":14949,\"zD50\":6552," +
            "\"xD65\":12315,\"yD65\":14949,\"zD65\":6552}"
        // The tile names this device's serial number, so it is valid; calibration is due before
        // the first one.
        assertEquals(true, device.isTileStringValid(tile))
        assertTrue(device.fieldCalibrationDue)
        // With the largest possible delta, no tile delta can make the calibration fail.
        device.fieldCalibrationMaxDelta = Double.MAX_VALUE
        val calibrated = command(device) { l -> RunFieldCalibrationAction(device, tile, l)() }
        assertEquals(CommandStatus.SUCCESS, calibrated.status)
        // A successful calibration reports the tile delta on the measurement and clears the due
        // flag.
        assertNotNull(calibrated.measurements!![ScanMode.M2]!!.tileDelta)
        assertFalse(device.fieldCalibrationDue)
        assertEquals(CommandStatus.SUCCESS,
            command(device) { l -> InvalidateFieldCalibrationAction(device, l)() }.status)
        assertTrue(device.fieldCalibrationDue)
        assertEquals(CommandStatus.SUCCESS,
            command(device) { l -> SetFieldCalibrationAction(device, false, l)() }.status)
        assertFalse(device.fieldCalibrationEnabled)
    }

    @Test
    fun fieldCalibrationAndTemperatureCompensationOnlyWhereTheDriverHasThem() {
        // Mini and Pro refuse temperature compensation.
        for (type in listOf(DeviceType.MINI, DeviceType.PRO)) {
            val device = connected(type)
            assertEquals(CommandStatus.ERROR_NOT_SUPPORTED,
                command(device) { l -> TemperatureCompensationCoroutine(device, false, l).execute() }.status)
        }
        // Mini 2 and Pro 2 take temperature compensation but refuse field calibration.
        for (type in listOf(DeviceType.MINI2, DeviceType.PRO2)) {
            val device = connected(type)
            assertEquals(CommandStatus.SUCCESS,
                command(device) { l -> TemperatureCompensationCoroutine(device, false, l).execute() }.status)
            assertEquals(CommandStatus.ERROR_NOT_SUPPORTED,
                command(device) { l -> RunFieldCalibrationAction(device, "{}", l)() }.status)
            // A type without field calibration gives null rather than false for any tile string.
            assertNull(device.isTileStringValid("{}"))
        }
    }

    @Test
    fun aSecondConnectWhileConnectedIsRefused() {
        val recorder = Recorder()
        val device = connected(DeviceType.MINI2, recorder)
        // Connecting again while already connected is refused through the same listener.
        device.connect(recorder)
        await { recorder.events.size == 2 }
        // The refusal comes as a second event, after "connected", with ERROR_INTERNAL.
        assertEquals("disconnected ERROR_INTERNAL", recorder.events[1])
    }

    @Test
    fun withoutALicenceThePublicEntriesReportTheLicenceError() {
        // Without a licence, no virtual device can be had through the public entry.
        assertNull(IDeviceCompat.getVirtual(context, DeviceType.QC))
        val device = DeviceCompat(context, DeviceType.QC)
        val recorder = Recorder()
        device.connect(recorder)
        await { recorder.events.isNotEmpty() }
        // The licence failure comes as the only event, a disconnect with ERROR_LICENSE.
        assertEquals(listOf("disconnected ERROR_LICENSE"), recorder.events)
        device.measure(recorder)
        // No await is needed here: the licence error is reported before measure returns.
        assertEquals(CommandStatus.ERROR_LICENSE, recorder.status)
        recorder.status = null
        // Field calibration reports the same licence error, even with an empty tile string.
        device.runFieldCalibration(recorder, "{}")
        assertEquals(CommandStatus.ERROR_LICENSE, recorder.status)
        // the other commands need a connection first
        device.ledTest(recorder)
        assertEquals(CommandStatus.ERROR_INTERNAL, recorder.status)
    }
}
