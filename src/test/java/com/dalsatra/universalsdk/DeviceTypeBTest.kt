/*
 * Exercises the type B virtual devices (Mini 3, Spectro 2, Spectro L) through DeviceCompat's
 * command classes, called directly so the licence check is not in the way. command() runs a class
 * to completion with runBlocking and then idles the main looper so that the result posted there
 * reaches Result. Tiles for field calibration are built from the device's own scans, scaled so a
 * test can put them on the scan or far off it, and spectra are read back from each measurement's
 * Base64 raw form. The last test wraps the virtual Spectro 2 to report legacy firmware and checks
 * the driver's modes and how it handles legacy scans.
 */
package com.dalsatra.universalsdk

import android.os.Looper
import android.util.Base64
import com.dalsatra.universalsdk.internal.DataUtils
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.device.IDeviceTypeB
import com.dalsatra.universalsdk.internal.device.VirtualDeviceTypeB
import com.dalsatra.universalsdk.internal.driver.DriverSpectro2
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Type B jobs on the virtual devices, run behind the licence check through DeviceCompat's command classes. */
@RunWith(RobolectricTestRunner::class)
class DeviceTypeBTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Keeps the last result delivered; status stays null until a command reports.
     */
    private class Result : OnDeviceResultListener {
        var status: CommandStatus? = null
        var measurements: Map<ScanMode, IMeasurementData>? = null
        override fun onDeviceResult(status: CommandStatus, measurements: Map<ScanMode, IMeasurementData>?) {
            this.status = status
            this.measurements = measurements
        }
    }

    /** Runs a command class and delivers what it posts to the main thread. */
    private fun command(command: suspend (Result) -> Unit): Result = Result().also {
        // The command class is awaited in full before the main looper is run.
        runBlocking { command(it) }
        // Results are posted to the main thread, so they arrive only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun connected(type: DeviceType) = DeviceCompat(context, type).also {
        // Runs the connect step directly, skipping the licence check of the public connect().
        runBlocking { ConnectAction(it)() }
        assertEquals(DeviceState.IDLE, it.state)
    }

    /** A tile as DriverMini3/DriverSpectroL decode it: version, then 31 unsigned shorts per spectrum. */
    private fun tile(scale: Float, vararg spectra: FloatArray): String {
        // 8 bytes for the version, then 62 bytes (31 shorts) per spectrum: one spectrum needs 70
        // bytes, three need 194.
        val buffer = ByteBuffer.allocate(8 + 62 * spectra.size).order(ByteOrder.LITTLE_ENDIAN).putLong(7L)
        // Each value becomes value / scale * 65535, rounded and clamped to an unsigned short: with
        // scale 1, 0.5 gives 32767.5, rounded to 32768, and anything at or over the scale gives
        // 65535.
        spectra.forEach { s -> s.forEach { buffer.putShort((it / scale * 65535).roundToInt().coerceIn(0, 65535).toShort()) } }
        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP)
    }

    /** The spectrum in a measurement's raw form (spectralData itself stays behind the licence) */
    private fun spectrum(data: IMeasurementData) = DataUtils.bytesToFloatArray(Base64.decode(data.raw, Base64.NO_WRAP).copyOfRange(13, 137))

    /**
     * Measures the given modes in one MeasureAction call.
     */
    private fun measure(compat: DeviceCompat, vararg modes: ScanMode) = command { MeasureAction(modes, compat, it)() }

    @Test
    fun connectGivesDeviceInfoAndDisconnectEndsIt() {
        val compat = connected(DeviceType.SPECTRO2)
        // Values the virtual Spectro 2 reports on connect.
        assertEquals("00A12345", compat.serialNumber)
        assertEquals("9401C0001ZZ999", compat.note)
        assertEquals(2, compat.firmwareVersion.major)
        assertEquals(23f, compat.referenceTemperature!!, 0f)
        // The reference date is set to the time of connecting, so it lies within the last minute.
        assertTrue(System.currentTimeMillis() - compat.referenceDate!!.time < 60_000)
        // No scan has been taken yet, so the count is 0.
        assertEquals(0, compat.scanCount)
        compat.disconnect()
        assertEquals(DeviceState.DISCONNECTED, compat.state)
    }

    @Test
    fun ledTestAndMeasureInEachModeGiveSpectraWithColourForEveryReference() {
        for (type in listOf(DeviceType.MINI3, DeviceType.SPECTRO2, DeviceType.SPECTROL)) {
            val compat = connected(type)
            assertEquals(CommandStatus.SUCCESS, command { LedTestAction(compat, it)() }.status)
            // Every supported mode is asked for in one call.
            val result = measure(compat, *compat.supportedModes)
            assertEquals(CommandStatus.SUCCESS, result.status)
            assertEquals(compat.supportedModes.toSet(), result.measurements!!.keys)
            for ((mode, data) in result.measurements!!) {
                assertEquals(mode, data.mode)
                // Every spectral value must lie strictly between 0 and 1.2.
                assertTrue(spectrum(data).all { it > 0f && it < 1.2f })
                assertEquals(23f, data.tScan!!, 0f)
                // The message names the type, mode and reference of a failing conversion.
                compat.supportedReferences.forEach { assertNotNull("$type $mode $it", data.toColorData(it)) }
            }
            // One measure call counts as one scan, whatever the number of modes.
            assertEquals(1, compat.scanCount)
        }
    }

    @Test
    fun fieldCalibrationWithABuiltTileSetsTheTileDeltaAndFailsOverTheMaxDelta() {
        for (type in listOf(DeviceType.SPECTROL, DeviceType.MINI3)) {
            val compat = connected(type)
            val reference = measure(compat, *compat.supportedModes).measurements!!
            // The Mini 3 tile holds only the M2 spectrum at the given scale; the Spectro L tile
            // holds M2, M0 and M1 in that order at 1.2 times it.
            fun tileOf(scale: Float) = if (type == DeviceType.MINI3) tile(scale, spectrum(reference[ScanMode.M2]!!))
            else tile(1.2f * scale, *listOf(ScanMode.M2, ScanMode.M0, ScanMode.M1).map { spectrum(reference[it]!!) }.toTypedArray())
            // A tile made from the scan itself sits as close to a new scan as this tile can get.
            val tileString = tileOf(1f)
            assertEquals(true, compat.isTileStringValid(tileString))

            // With the largest possible delta, any tile passes.
            compat.fieldCalibrationMaxDelta = Double.MAX_VALUE
            val result = command { RunFieldCalibrationAction(compat, tileString, it)() }
            assertEquals(CommandStatus.SUCCESS, result.status)
            // Each returned measurement carries a tile delta, never negative.
            result.measurements!!.values.forEach { assertTrue(it.tileDelta!! >= 0.0) }

            // A tile far off the scan is refused, and field calibration stays off
            command { SetFieldCalibrationAction(compat, false, it)() }
            compat.fieldCalibrationMaxDelta = 1.0
            // tileOf(1.5f) encodes every value at 1/1.5 of what tileOf(1f) encodes, far above a
            // maximum delta of 1.
            val over = command { RunFieldCalibrationAction(compat, tileOf(1.5f), it)() }
            assertEquals(CommandStatus.ERROR_SCAN_DELTA, over.status)
            // The delta is reported even when the calibration is refused.
            assertNotNull(over.measurements!!.values.first().tileDelta)
            assertFalse(compat.fieldCalibrationEnabled)
            // Neither type can invalidate its field calibration.
            assertEquals(CommandStatus.ERROR_NOT_SUPPORTED, command { InvalidateFieldCalibrationAction(compat, it)() }.status)
        }
    }

    @Test
    fun spectro2CalibratesWithTheTileKeyAndInvalidatingMakesCalibrationDue() {
        val compat = connected(DeviceType.SPECTRO2)
        // Calibration is not due right after connecting.
        assertFalse(compat.fieldCalibrationDue)
        assertEquals(CommandStatus.SUCCESS, command { InvalidateFieldCalibrationAction(compat, it)() }.status)
        assertTrue(compat.fieldCalibrationDue)

        // A JSON tile holding only the matching serial number is enough for the Spectro 2.
        val result = command { RunFieldCalibrationAction(compat, "{\"serial\":\"00A12345\"}", it)() }
        assertEquals(CommandStatus.SUCCESS, result.status)
        // The M1 measurement returns a tile delta of exactly 0.
        assertEquals(0.0, result.measurements!![ScanMode.M1]!!.tileDelta!!, 1e-9)
        assertFalse(compat.fieldCalibrationDue)
        // A successful calibration clears the due flag and switches field calibration on.
        assertTrue(compat.fieldCalibrationEnabled)
    }

    @Test
    fun invalidAndMalformedTileStringsAreRefusedBeforeAnyScan() {
        val spectro2 = connected(DeviceType.SPECTRO2)
        assertEquals(false, spectro2.isTileStringValid("99999"))
        // None of these strings is a valid tile for the Spectro 2; the last names a serial number
        // that is not the device's.
        for (tile in listOf("99999", "", "abc", "1234", "{\"serial\":\"123\"}")) {
            assertTrue(tile, spectro2.isTileStringValid(tile) != true)
            // A tile that is not valid is refused with ERROR_INVALID_ARGUMENT.
            assertEquals(tile, CommandStatus.ERROR_INVALID_ARGUMENT, command { RunFieldCalibrationAction(spectro2, tile, it)() }.status)
        }
        val spectroL = connected(DeviceType.SPECTROL)
        // A 70-byte tile of zeros and a string that is not Base64 are both refused by the Spectro
        // L.
        for (tile in listOf(Base64.encodeToString(ByteArray(70), Base64.NO_WRAP), "@@@ not base64 @@@")) {
            assertEquals(tile, false, spectroL.isTileStringValid(tile))
            assertEquals(tile, CommandStatus.ERROR_INVALID_ARGUMENT, command { RunFieldCalibrationAction(spectroL, tile, it)() }.status)
        }
        // A scan count of 0 shows every refusal came before any scan.
        assertEquals(0, spectroL.scanCount)
    }

    @Test
    fun settingsAreSentAndATypeWithoutHapticFeedbackRefusesIt() {
        val spectroL = connected(DeviceType.SPECTROL)
        // Each setting is set off and then on, and each flag must follow.
        for (enabled in listOf(false, true)) {
            assertEquals(CommandStatus.SUCCESS, command { SetFieldCalibrationAction(spectroL, enabled, it)() }.status)
            assertEquals(CommandStatus.SUCCESS, command { TemperatureCompensationCoroutine(spectroL, enabled, it).execute() }.status)
            assertEquals(CommandStatus.SUCCESS, command { SetHapticFeedbackAction(spectroL, enabled, it)() }.status)
            assertEquals(CommandStatus.SUCCESS, command { SetRgbFeedbackAction(spectroL, enabled, it)() }.status)
            assertEquals(listOf(enabled, enabled, enabled, enabled), listOf(spectroL.fieldCalibrationEnabled,
                spectroL.temperatureCompensationEnabled, spectroL.hapticFeedbackEnabled, spectroL.rgbFeedbackEnabled))
            // The measurement records whether temperature compensation was on when it was taken.
            assertEquals(enabled, measure(spectroL, ScanMode.M1).measurements!![ScanMode.M1]!!.tCompEnabled)
        }
        val mini3 = connected(DeviceType.MINI3)
        // The Mini 3 refuses haptic feedback, and its flag stays false.
        assertEquals(CommandStatus.ERROR_NOT_SUPPORTED, command { SetHapticFeedbackAction(mini3, true, it)() }.status)
        assertFalse(mini3.hapticFeedbackEnabled)
        // The Mini 3 offers no M0, so measuring it is refused.
        assertEquals(CommandStatus.ERROR_NOT_SUPPORTED, measure(mini3, ScanMode.M0).status)
    }

    /** Stand-in: the virtual Spectro 2 as a unit with firmware below 2, which takes the legacy scan path. */
    private class LegacyFirmwareSpectro2(device: VirtualDeviceTypeB) : IDeviceTypeB by device {
        /**
         * Only this property differs; everything else is delegated to the virtual device.
         */
        override val usesLegacyMode = true
    }

    @Test
    fun legacyFirmwareOffersNoM2AndTheVirtualDeviceRefusesLegacyScans() {
        val driver = DriverSpectro2(LegacyFirmwareSpectro2(VirtualDeviceTypeB(context, DeviceType.SPECTRO2)))
        // On legacy firmware the driver offers M0 and M1 only.
        assertArrayEquals(arrayOf(ScanMode.M0, ScanMode.M1), driver.supportedModes)
        val error = runBlocking {
            assertTrue(driver.connectSuspend(object : OnInternalStateChangeListener {
                override fun onConnectionStateChanged(sender: Any, newState: DeviceState, status: DeviceStatus) {}
            }))
            // M2 is refused with a status, without reaching the device.
            assertEquals(CommandStatus.ERROR_NOT_SUPPORTED, driver.measureSuspend(arrayOf(ScanMode.M2)).status)
            // M0 goes down the legacy scan path; runCatching keeps the exception so it can be
            // checked outside runBlocking.
            runCatching { driver.measureSuspend(arrayOf(ScanMode.M0)) }.exceptionOrNull()
        }
        assertTrue(error is UnsupportedOperationException)
        // The message comes from the library's string resource.
        assertEquals(context.getString(R.string.exc_virtual_type_b_legacy), error!!.message)
    }
}
