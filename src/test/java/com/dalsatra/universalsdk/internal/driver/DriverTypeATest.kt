/*
 * Checks driver rules over in-memory devices instead of a link: VirtualDeviceTypeA for the PRO2
 * checks, and StandInQc, a QC whose scans depend on the last LED command, for ambient light and
 * field calibration. Tiles are JSON strings built by tile, and the QC preferences are cleared
 * after each test. Each runBlocking body calls the suspend driver commands in order, connecting
 * first, because each command's status depends on the state the earlier calls left.
 */
package com.dalsatra.universalsdk.internal.driver

import android.content.Context
import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.ReferenceWhite
import com.dalsatra.universalsdk.ScanMode
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.device.IDeviceTypeA
import com.dalsatra.universalsdk.internal.device.VirtualDeviceCommon
import com.dalsatra.universalsdk.internal.device.VirtualDeviceTypeA
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The rules the type A drivers rest on, run on a driver over a device object.
 */
@RunWith(RobolectricTestRunner::class)
class DriverTypeATest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Connection changes are ignored; the tests check state and command statuses instead.
     */
    private val listener = object : OnInternalStateChangeListener {
        override fun onConnectionStateChanged(sender: Any, newState: DeviceState, status: DeviceStatus) {}
    }

    /**
     * Test stand-in for a QC: scans read [dark] with the LEDs off and [lit] with them on, and the
     * field temperature is [fieldTemperature]; the battery stands at 90.
     */
    private class StandInQc(context: Context, val dark: IntArray, val lit: IntArray, override val fieldTemperature: Int = 1400) :
        VirtualDeviceCommon(context, DeviceType.QC), IDeviceTypeA {
        private val virtual = VirtualDeviceTypeA(context, DeviceType.QC)
        private var led: Byte = 0
        /**
         * Ninety goes into the inherited battery queue, so commands do not stop at low power as
         * they do in the PRO2 test once zeros are queued.
         */
        init { batteryQueue.add(90) }
        override val coefficientMap get() = virtual.coefficientMap
        override val factoryTemperature = 1400
        /**
         * The LED command is kept even when the device is not idle; the return value says whether
         * it was idle.
         */
        override suspend fun setLed(command: Byte) = (state == DeviceState.IDLE).also { led = command }
        /**
         * With the LEDs off (command 0) a scan gives dark, after any other command lit; outside
         * IDLE it gives null.
         */
        override suspend fun requestScan() = (if (led.toInt() == 0) dark else lit).takeIf { state == DeviceState.IDLE }
    }

    /**
     * Clears the shared preferences of that name after each test, so nothing the QC driver saved
     * there carries into the next test.
     */
    @After
    fun tearDown() = context.getSharedPreferences("com.dalsatra.universalsdk.qcpreferences", 0).edit().clear().commit().let { }

    private fun tile(serial: String, raw: Int) =
        "{\"serial\":\"$serial\",\"scanTemp\":1400,\"xD50\":$raw,\"yD50\":$raw,\"zD50\":$raw,\"xD65\":$raw,\"yD65\":$raw,\"zD65\":$raw}"

    @Test
    fun commandsNeedAConnectedPoweredDeviceAndSupportedModes() = runBlocking {
        val device = VirtualDeviceTypeA(context, DeviceType.PRO2)
        val driver = DriverPro2(device)
        // Measuring before connect is refused as not ready.
        assertEquals(CommandStatus.ERROR_NOT_READY, driver.measureSuspend(arrayOf(ScanMode.M2)).status)
        assertTrue(driver.connectSuspend(listener))
        // M2 alone gets past this check below, so it is adding M1 that PRO2 refuses; an empty mode
        // list is an invalid argument.
        assertEquals(CommandStatus.ERROR_NOT_SUPPORTED, driver.measureSuspend(arrayOf(ScanMode.M2, ScanMode.M1)).status)
        assertEquals(CommandStatus.ERROR_INVALID_ARGUMENT, driver.measureSuspend(arrayOf()).status)
        // a second connect on a connected device keeps it connected
        assertTrue(driver.connectSuspend(listener))
        assertEquals(DeviceState.IDLE, driver.state)
        // After ten zero readings are queued, batteryLevel reads 0, and both the LED test and
        // measuring stop at low power.
        repeat(10) { device.batteryQueue.add(0) }
        assertEquals(0, driver.batteryLevel)
        assertEquals(CommandStatus.ERROR_LOW_POWER, driver.ledTestSuspend().status)
        assertEquals(CommandStatus.ERROR_LOW_POWER, driver.measureSuspend(arrayOf(ScanMode.M2)).status)
    }

    @Test
    fun ambientLightIsReportedWithTheMeasurementAndStopsFieldCalibration() = runBlocking {
        // Dark scans of 5000 on each channel stand for light that reaches the sensor with the LEDs
        // off.
        val device = StandInQc(context, intArrayOf(5000, 5000, 5000), intArrayOf(12315, 14949, 6552))
        val driver = DriverQC(device)
        assertTrue(driver.connectSuspend(listener))
        val measured = driver.measureSuspend(arrayOf(ScanMode.M2))
        assertEquals(CommandStatus.ERROR_AMBIENT_LIGHT, measured.status)
        // The measurement still comes back, with status byte 0x11 on its M2 entry, while field
        // calibration below returns no measurements.
        assertEquals(0x11.toByte(), measured.measurements!![ScanMode.M2]!!.status)
        // The tile carries the device's own serial, so the only thing that stops calibration here
        // is ambient light.
        val calibrated = driver.runFieldCalibrationSuspend(tile(device.serialNumber, 5000))
        assertEquals(CommandStatus.ERROR_AMBIENT_LIGHT, calibrated.status)
        assertNull(calibrated.measurements)
    }

    @Test
    fun qcFieldCalibrationChecksTileAndDeltaAndFlagsTemperature() = runBlocking {
        val sample = intArrayOf(12315, 14949, 6552)
        // Dark scans of 0 mean no ambient light, so the results below come from the tile checks.
        val driver = DriverQC(StandInQc(context, intArrayOf(0, 0, 0), sample))
        assertTrue(driver.connectSuspend(listener))
        assertNull(driver.isTileStringValid("not json"))
        // A tile whose serial is not the device's is refused as an invalid argument.
        assertEquals(CommandStatus.ERROR_INVALID_ARGUMENT, driver.runFieldCalibrationSuspend(tile("other", 5000)).status)
        // Tile values of 60000 against sample values of at most 14949 give a delta above
        // fieldCalibrationMaxDelta, so calibration fails with ERROR_SCAN_DELTA and stays due.
        val far = driver.runFieldCalibrationSuspend(tile(driver.serialNumber, 60000))
        assertEquals(CommandStatus.ERROR_SCAN_DELTA, far.status)
        assertTrue(far.measurements!![ScanMode.M2]!!.tileDelta!! > driver.fieldCalibrationMaxDelta)
        assertTrue(driver.fieldCalibrationDue)

        val warm = DriverQC(StandInQc(context, intArrayOf(0, 0, 0), sample, fieldTemperature = 2400))
        assertTrue(warm.connectSuspend(listener))
        // With the limit at Double.MAX_VALUE no delta can fail. The remaining difference is the
        // field temperature of 2400 against the 1400 of the tile and the factory, which gives
        // WARNING_TEMPERATURE, and calibration is still reported due.
        warm.fieldCalibrationMaxDelta = Double.MAX_VALUE
        assertEquals(CommandStatus.WARNING_TEMPERATURE, warm.runFieldCalibrationSuspend(tile(warm.serialNumber, 12315)).status)
        assertTrue(warm.fieldCalibrationDue)
    }
}
