/*
 * Exercises the measurement classes. Each kind is encoded to its Base64 raw string and decoded
 * back through IMeasurementData.fromRaw. Raw strings that are malformed or belong to another class
 * must give null. Colour conversions must be offered only for the references a class reports.
 * Spectral and density data must stay unavailable while no licence feature is active. all() builds
 * one sample of every class from two shared triples and one 31-value spectrum, and the round-trip
 * and colour-type checks loop over that list.
 */
package com.dalsatra.universalsdk

import android.graphics.Color
import com.dalsatra.universalsdk.internal.DataUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeasurementDataTest {
    private val d50 = doubleArrayOf(0.3, 0.25, 0.1)
    private val d65 = doubleArrayOf(0.29, 0.25, 0.13)
    /**
     * 31 floats rising from 0.2 in steps of 0.02 up to 0.8 (0.2 + 30 × 0.02), packed into bytes by
     * DataUtils for the spectral classes.
     */
    private val spectrum = DataUtils.floatArrayToBytes(FloatArray(31) { 0.2f + it * 0.02f })

    private fun all(): List<IMeasurementData> = listOf(
        MeasurementData.Pro(1, d50), MeasurementData.Mini(2, d50),
        MeasurementData.QC(3, d50, d65, 25, 27, true, true),
        MeasurementData.Mini2(4, d50, d65, 25, 27, false), MeasurementData.Pro2(5, d50, d65, 24, 26, true),
        MeasurementData.Spectro2(6, spectrum, ScanMode.M1, 25.5f, 26.25f, true, false),
        MeasurementData.SpectroL(7, spectrum, ScanMode.M0, 25.5f, 26.25f, false, true),
        MeasurementData.Mini3(8, spectrum, 24.5f, 26.5f, true, true),
    )

    @Test
    fun rawDecodesBackToTheSameValuesForEveryType() {
        for (m in all()) {
            // The !! turns a null decode into a test failure. Comparing raw again checks that
            // re-encoding the decoded value gives the identical string.
            val back = IMeasurementData.fromRaw(m.raw)!!
            assertEquals(m.raw, back.raw)
            assertEquals(m.deviceType, back.deviceType)
            assertEquals(m.status, back.status)
            assertEquals(m.mode, back.mode)
            assertEquals(m.tRef, back.tRef)
            assertEquals(m.tScan, back.tScan)
            assertEquals(m.tCompEnabled, back.tCompEnabled)
            for (ref in m.getSupportedReferences())
                // The delta is 0.0, so every stored reference value must survive the raw encoding
                // exactly.
                assertArrayEquals(m.toColorData(ref)!!.value, back.toColorData(ref)!!.value, 0.0)
        }
    }

    @Test
    fun wrongLengthBadBase64OrUnknownTypeGivesNull() {
        val pro = MeasurementData.Pro(1, d50).raw
        // Decodes the Pro raw string with flag 0 (DEFAULT), keeps its first 25 bytes and
        // re-encodes with flag 2 (NO_WRAP). The result is valid Base64 but has the wrong length.
        val cut = android.util.Base64.encodeToString(android.util.Base64.decode(pro, 0).copyOf(25), 2)
        assertNull(IMeasurementData.fromRaw(cut))
        // A valid Pro raw string passed to another class's fromRaw must be refused, not
        // reinterpreted.
        assertNull(MeasurementData.QC.fromRaw(pro))
        assertNull(MeasurementData.Spectro2.fromRaw(pro))
        assertNull(IMeasurementData.fromRaw("%%% not base64 %%%"))
        // Empty or too-short input must give null rather than throw.
        assertNull(IMeasurementData.fromRaw(""))
        assertNull(IMeasurementData.fromRaw("AAAA"))
    }

    @Test
    fun colourIsGivenForEachProvidedReferenceAndTypeOnly() {
        val qc = MeasurementData.QC(3, d50, d65, 25, 27, true, true)
        // The QC reports D50_2 and D65_10 in that order, matching the two triples it was built
        // with. The Pro reports only D50_2.
        assertArrayEquals(arrayOf(ReferenceWhite.D50_2, ReferenceWhite.D65_10), qc.getSupportedReferences())
        assertArrayEquals(arrayOf(ReferenceWhite.D50_2), MeasurementData.Pro(1, d50).getSupportedReferences())
        // Illuminant D65 with the CIE 1964 observer selects D65_10, so the stored d65 triple comes
        // back unchanged.
        assertArrayEquals(d65, qc.toColorData(Illuminant.D65, Observer.CIE1964)!!.value, 0.0)
        assertArrayEquals(doubleArrayOf(57.0754, 23.8262, 27.0210), qc.toColorData(type = IColorData.ColorType.CIELAB)!!.value, 1e-4)
        // A reference the QC did not store gives null rather than a computed conversion, and NONE
        // is not reported as provided.
        assertNull(qc.toColorData(ReferenceWhite.D65_2))
        assertFalse(qc.providesColor(ReferenceWhite.NONE))
        // Every supported reference must convert into every ColorType, and each result must carry
        // the type that was asked for.
        for (m in all()) for (ref in m.getSupportedReferences()) for (type in IColorData.ColorType.entries)
            assertEquals(type, m.toColorData(ref, type)!!.type)
        assertNull(MeasurementData.Pro(1, d50).toRgbValue(ReferenceWhite.D65_10))
        val rgb = qc.toRgbValue()!!
        // toColorInt with no argument must equal the colour packed from the three components that
        // toRgbValue returns.
        assertEquals(Color.rgb(rgb[0], rgb[1], rgb[2]), qc.toColorInt())
        val spectro = MeasurementData.Spectro2(6, spectrum, ScanMode.M2, 25f, 26f, true, false)
        // A spectral device reports all but one ReferenceWhite entry, and D65_2 is among those it
        // reports.
        assertEquals(ReferenceWhite.entries.size - 1, spectro.getSupportedReferences().size)
        assertNotNull(spectro.toColorData(ReferenceWhite.D65_2, IColorData.ColorType.CIELCH))
    }

    @Test
    fun spectralAndDensityDataStayBehindTheLicenceFeature() {
        // No licence is activated in this test, so a Spectro2 built with a full spectrum still
        // hides its spectral and density data.
        val spectro = MeasurementData.Spectro2(6, spectrum, ScanMode.M2, 25f, 26f, true, false)
        assertFalse(spectro.providesSpectral)
        assertNull(spectro.spectralData)
        assertNull(spectro.toDensityData())
        // A SpectralData built directly, with 31 points from 400 to 700 in steps of 10 all at 0.5,
        // also yields no density data.
        assertNull(SpectralData(IntArray(31) { 400 + it * 10 }, FloatArray(31) { 0.5f }).toDensityData())
        assertFalse(MeasurementData.QC(3, d50, d65, 25, 27, true, true).providesDensity)
    }
}
