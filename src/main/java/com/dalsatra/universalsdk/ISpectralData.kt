package com.dalsatra.universalsdk

import android.graphics.Color
import androidx.annotation.ColorInt

/**
 * Spectral samples for one scan, where value[i] is the reading at wavelength lambda[i].
 */
interface ISpectralData {
    /**
     * Get the lambda array for the spectral data.
     */
    val lambda: IntArray

    /**
     * Get the interval for the spectral data.
     */
    val interval: Int

    /**
     * Get the value array for the spectral data.
     */
    val value: FloatArray

    /**
     * Get the mode for the spectral data.
     */
    val mode: ScanMode

    /**
     * Convert to density data.
     */
    fun toDensityData(status: DensityStatus = DensityStatus.T): IDensityData? {
        // The license check happens here, on every call, so density data is never built while the
        // feature is disabled, even if the spectral data is available.
        if (!LicenseManager.Shared.isFeatureEnabled(LicenseFeature.DENSITY_DATA)) return null
        // Passes the shared lambda and value arrays directly to DensityData, so the density result
        // depends on both arrays being the same length.
        return DensityData(lambda, value, mode, status)
    }

    /**
     * Convert to color data.
     */
    fun toColorData(
        reference: ReferenceWhite = ReferenceWhite.D50_2,
        type: IColorData.ColorType = IColorData.ColorType.CIEXYZ
    ): IColorData?

    /**
     * Convert to color data.
     */
    fun toColorData(
        illuminant: Illuminant = Illuminant.D50,
        observer: Observer = Observer.CIE1931,
        type: IColorData.ColorType = IColorData.ColorType.CIEXYZ
    ): IColorData? = toColorData(ReferenceWhite.select(illuminant, observer), type)

    /**
     * Convert to RGB array (IntArray with 3 elements) for the given reference white.
     */
    fun toRgbValue(reference: ReferenceWhite = ReferenceWhite.D50_2): IntArray?

    /**
     * Convert to RGB array (IntArray with 3 elements) for the given illuminant and observer.
     */
    fun toRgbValue(illuminant: Illuminant = Illuminant.D50, observer: Observer = Observer.CIE1931): IntArray? =
        toRgbValue(ReferenceWhite.select(illuminant, observer))

    /**
     * Convert to ColorInt.
     */
    @ColorInt
    fun toColorInt(reference: ReferenceWhite = ReferenceWhite.D50_2): Int? {
        // Expects a three-element array; a shorter one from toRgbValue would throw here.
        val rgb = toRgbValue(reference) ?: return null
        return Color.rgb(rgb[0], rgb[1], rgb[2])
    }

    /**
     * Convert to ColorInt.
     */
    @ColorInt
    fun toColorInt(illuminant: Illuminant = Illuminant.D50, observer: Observer = Observer.CIE1931): Int? =
        toColorInt(ReferenceWhite.select(illuminant, observer))

    /**
     * Interpolate the value at given wavelength.
     */
    fun interpolate(lT: Float): Float
}
