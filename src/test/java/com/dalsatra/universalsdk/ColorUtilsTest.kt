/*
 * Checks the colour maths of the library against fixed numbers: one XYZ value converted into each
 * colour space, the six colour differences, sRGB and CMYK round trips, colour and density from
 * spectra, and version parsing. Robolectric supplies the application context that the CMYK
 * conversions take. Each test builds its own inputs, so the tests do not depend on one another or
 * on their order.
 */
package com.dalsatra.universalsdk

import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ColorUtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Data and white point share the library's XYZ scale, where Y is 1 for white.
     */
    private val d50 = ReferenceWhite.D50_2.xyz
    /**
     * 31 wavelengths from 400 to 700 nm in 10 nm steps, shared by the spectral and density tests.
     */
    private val wavelengths = IntArray(31) { 400 + it * 10 }

    @Test
    fun colorDataConvertsToEachType() {
        val color = ColorData(doubleArrayOf(0.3, 0.25, 0.1), ReferenceWhite.D50_2)
        // Lightness depends on Y alone: L* = 116 * 0.25^(1/3) - 16 = 116 * 0.62996 - 16 ≈ 57.0754,
        // so CIELAB, CIELUV and CIELCH all share it.
        assertArrayEquals(doubleArrayOf(57.0754, 23.8262, 27.0210), color.convertTo(IColorData.ColorType.CIELAB).value, 1e-4)
        assertArrayEquals(doubleArrayOf(57.0754, 49.4916, 21.6421), color.convertTo(IColorData.ColorType.CIELUV).value, 1e-4)
        // CIELCH is CIELAB in polar form: C = sqrt(23.8262² + 27.0210²) ≈ 36.0253 and h =
        // atan2(27.0210, 23.8262) ≈ 48.595 degrees.
        assertArrayEquals(doubleArrayOf(57.0754, 36.0253, 48.5952), color.convertTo(IColorData.ColorType.CIELCH).value, 1e-4)
        assertArrayEquals(doubleArrayOf(0.3, 0.25, 0.1), color.convertTo(IColorData.ColorType.CIEXYZ).value, 0.0)
    }

    @Test
    fun compareToGivesEachDifferenceAndNanAcrossReferenceWhites() {
        // CIELAB (60.2574, -34.0099, 36.2677) and (60.4626, -34.1751, 39.4387) at D50/2
        val expected = mapOf(
            IColorData.ColorDifferenceType.CIE76 to 3.1819, IColorData.ColorDifferenceType.CIE94G to 1.3910,
            IColorData.ColorDifferenceType.CIE94T to 1.3897, IColorData.ColorDifferenceType.CIE2000 to 1.2644,
            IColorData.ColorDifferenceType.CMC1_1 to 1.4282, IColorData.ColorDifferenceType.CMC2_1 to 1.4205)
        val a = ColorData(doubleArrayOf(0.197398434, 0.284100510, 0.089028708), ReferenceWhite.D50_2)
        val b = ColorData(doubleArrayOf(0.198847423, 0.286400134, 0.081357371), ReferenceWhite.D50_2)
        // CIE76 is the plain distance in CIELAB: sqrt(0.2052² + 0.1652² + 3.1710²) ≈ 3.1819. The
        // other formulas weigh the same gap differently, and the type name is the failure message,
        // so a failure names its formula.
        for ((type, delta) in expected) assertEquals(type.name, delta, a.compareTo(b, type), 1e-4)
        // Two colours at different reference whites are not compared, and the result is NaN.
        assertTrue(a.compareTo(ColorData(doubleArrayOf(0.2, 0.28, 0.09), ReferenceWhite.D65_2)).isNaN())
    }

    @Test
    fun srgbConvertsBothWays() {
        // With the data equal to the white point, the white maps to full sRGB white.
        assertArrayEquals(intArrayOf(255, 255, 255), ColorUtils.xyzToSrgb(d50, d50))
        val red = ColorUtils.sRgbToXyz(intArrayOf(255, 0, 0), ReferenceWhite.D65_2.xyz)
        // Pure sRGB red at D65 gives the first column of the standard sRGB-to-XYZ matrix.
        assertArrayEquals(doubleArrayOf(0.4124, 0.2126, 0.0193), red, 1e-3)
        assertArrayEquals(intArrayOf(255, 0, 0), ColorUtils.xyzToSrgb(red, ReferenceWhite.D65_2.xyz))
        // A round trip at D50 must come back to the same integers after rounding.
        assertArrayEquals(intArrayOf(40, 130, 200), ColorUtils.xyzToSrgb(ColorUtils.sRgbToXyz(intArrayOf(40, 130, 200), d50), d50))
    }

    @Test
    fun cmykConvertsBothWaysThroughTheRawTables() {
        val white = ColorUtils.xyzToCmyk(context, d50, d50, false)
        // Each of the four inks of white must be within 0.02 of zero.
        assertArrayEquals(DoubleArray(4), white, 0.02)
        for (rgb in listOf(intArrayOf(200, 60, 50), intArrayOf(90, 160, 80), intArrayOf(120, 120, 120))) {
            val xyz = ColorUtils.sRgbToXyz(rgb, d50)
            val cmyk = ColorUtils.xyzToCmyk(context, xyz, d50, false)
            assertTrue(cmyk.all { it in 0.0..1.0 })
            val back = ColorUtils.cmykToXyz(context, cmyk, d50, false)
            // The CMYK path does not return the exact colour, so the round trip is held only to a
            // CIE76 difference under 3 in CIELAB, and every ink must lie in 0 to 1.
            assertTrue(ColorUtils.deltaE76(ColorUtils.xyzToLab(xyz, d50), ColorUtils.xyzToLab(back, d50)) < 3.0)
        }
    }

    @Test
    fun spectralDataInterpolatesAndGivesColour() {
        val ramp = SpectralData(wavelengths, FloatArray(31) { 0.1f + it * 0.01f })
        assertEquals(10, ramp.interval)
        // Sample i is 0.1 + 0.01 * i; 650 nm is index 25, giving 0.35, and 655 nm lies halfway
        // between 0.35 and 0.36, giving 0.355.
        assertEquals(0.35f, ramp.interpolate(650f), 1e-5f)
        assertEquals(0.355f, ramp.interpolate(655f), 1e-5f)
        val white = SpectralData(wavelengths, FloatArray(31) { 1f })
        for (ref in listOf(ReferenceWhite.D50_2, ReferenceWhite.D65_2, ReferenceWhite.D65_10))
            // A flat reflectance of 1 must reproduce each reference white's own XYZ within 2e-3.
            assertArrayEquals(ref.name, ref.xyz, white.toColorData(ref)!!.value, 2e-3)
        assertArrayEquals(intArrayOf(255, 255, 255), white.toRgbValue(ReferenceWhite.D65_10))
        assertNull(white.toColorData(ReferenceWhite.NONE))
        // A spectrum of 16 samples every 20 nm gives no colour for the default reference.
        assertNull(SpectralData(IntArray(16) { 400 + it * 20 }, FloatArray(16) { 1f }).toColorData())
        // A single sample has no interval to interpolate over, so the result is NaN.
        assertTrue(SpectralData(intArrayOf(400), floatArrayOf(1f)).interpolate(400f).isNaN())
    }

    @Test
    fun densityDataGivesValuesIndexAndStatus() {
        val grey = DensityData(wavelengths, FloatArray(31) { 0.1f })
        // A flat reflectance of 0.1 gives -log10(0.1) = 1 on all four values.
        assertArrayEquals(doubleArrayOf(1.0, 1.0, 1.0, 1.0), grey.value, 0.01)
        assertEquals(3, grey.autoIndex)
        assertEquals("Status T", grey.statusLabel)
        // a cyan: little red light back, much green and blue
        val cyan = DensityData(wavelengths, FloatArray(31) { if (it > 18) 0.05f else 0.8f })
        // Above index 18 (590 nm on) the reflectance is 0.05, so the red-filter density is near
        // -log10(0.05) ≈ 1.30, while green and blue stay near -log10(0.8) ≈ 0.10; autoIndex picks
        // the cyan channel.
        assertEquals(IDensityData.DENSITY_CHANNEL_C, cyan.autoIndex)
        val zero = DensityData(wavelengths, FloatArray(31)).value
        // Zero reflectance gives -log10(0), which is positive infinity on every value.
        assertTrue(zero.all { it == Double.POSITIVE_INFINITY })
        // The logarithm of a negative sum is NaN.
        assertTrue(DensityData(wavelengths, FloatArray(31) { -0.1f }).value.all { it.isNaN() })
    }

    @Test
    fun deviceVersionParsesPrefixAndNumbers() {
        val version = DeviceVersion("v1.12.3")
        // The letters before the first digit are the prefix, then three dot-separated numbers.
        assertEquals(listOf("v", 1, 12, 3), listOf(version.prefix, version.major, version.minor, version.patch))
        assertEquals("v1.12.3", version.toString())
        // A part that is not a number gives VERSION_ERROR for that part alone.
        assertEquals(DeviceVersion.VERSION_ERROR, DeviceVersion("v1.x.3").minor)
        // A string that starts with a digit has no prefix and gives PREFIX_ERROR.
        assertEquals(DeviceVersion.PREFIX_ERROR, DeviceVersion("1.2").prefix)
    }
}
