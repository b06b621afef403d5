package com.dalsatra.universalsdk

import android.graphics.Color
import android.util.Base64
import androidx.annotation.ColorInt

/**
 * One decoded scan from a device. Spectral and density output require both device support and an
 * enabled license feature. Colour conversions return null when a reference white is unavailable.
 */
interface IMeasurementData {
    /**
     * Get the raw data (Base64).
     */
    val raw: String

    /**
     * Get the status flags.
     */
    val status: Byte

    /**
     * Get the device type.
     */
    val deviceType: DeviceType

    /**
     * Get the scan mode.
     */
    val mode: ScanMode

    /**
     * Get the TRef value (nullable).
     */
    val tRef: Float?

    /**
     * Get the TScan value (nullable).
     */
    val tScan: Float?

    /**
     * Get the TCompEnabled flag (nullable).
     */
    val tCompEnabled: Boolean?

    /**
     * Get the TReal flag (nullable).
     */
    val tReal: Boolean?

    /**
     * Check if the tile is enabled (nullable).
     */
    val tileEnabled: Boolean?

    /**
     * Get the tile delta (nullable).
     */
    val tileDelta: Double?

    /**
     * Check if the device provides spectral data.
     */
    val providesSpectral: Boolean get() = deviceType.isFeatureSupported(LicenseFeature.SPECTRAL_DATA) &&
            LicenseManager.Shared.isFeatureEnabled(LicenseFeature.SPECTRAL_DATA)

    /**
     * Get the spectral data (nullable).
     */
    val spectralData: ISpectralData?

    /**
     * Check if the device provides density data.
     */
    val providesDensity: Boolean get() = deviceType.isFeatureSupported(LicenseFeature.DENSITY_DATA) &&
            LicenseManager.Shared.isFeatureEnabled(LicenseFeature.DENSITY_DATA)

    /**
     * Convert to density data.
     */
    fun toDensityData(status: DensityStatus = DensityStatus.T): IDensityData?

    /**
     * Get the supported reference whites.
     */
    fun getSupportedReferences(): Array<ReferenceWhite> {
        // Keeps the declaration order of ReferenceWhite.entries and drops any entry this
        // measurement cannot convert, so the result may be empty.
        return ReferenceWhite.entries.filter { providesColor(it) }.toTypedArray()
    }

    /**
     * Check if the device provides color data for the given reference white.
     */
    fun providesColor(reference: ReferenceWhite): Boolean

    /**
     * Check if the device provides color data for the given illuminant and observer.
     */
    fun providesColor(illuminant: Illuminant, observer: Observer): Boolean =
        providesColor(ReferenceWhite.select(illuminant, observer))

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
    fun toRgbValue(reference: ReferenceWhite = ReferenceWhite.D50_2): IntArray? {
        // Always converts through CIEXYZ, so the sRGB step receives XYZ values paired with the
        // white point of the same reference.
        val colorData = toColorData(reference, IColorData.ColorType.CIEXYZ) ?: return null
        return ColorUtils.xyzToSrgb(colorData.value, reference.xyz)
    }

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

    companion object {
        /**
         * Create IMeasurementData from raw data (Base64).
         */
        fun fromRaw(raw: String): IMeasurementData? {
            // Byte 0 of the decoded payload selects the device type; bad Base64 or an empty
            // payload gives null.
            val rawData = runCatching { Base64.decode(raw, Base64.NO_WRAP) }.getOrNull()?.takeIf { it.isNotEmpty() } ?: return null
            val deviceType = DeviceType.findByByte(rawData[0])

            // Each device parser gets the original Base64 string, not the decoded bytes, and
            // decodes it again itself. An unrecognised type byte returns null.
            return when (deviceType) {
                DeviceType.MINI -> MeasurementData.Mini.fromRaw(raw)
                DeviceType.MINI2 -> MeasurementData.Mini2.fromRaw(raw)
                DeviceType.MINI3 -> MeasurementData.Mini3.fromRaw(raw)
                DeviceType.PRO -> MeasurementData.Pro.fromRaw(raw)
                DeviceType.PRO2 -> MeasurementData.Pro2.fromRaw(raw)
                DeviceType.QC -> MeasurementData.QC.fromRaw(raw)
                DeviceType.SPECTRO2 -> MeasurementData.Spectro2.fromRaw(raw)
                DeviceType.SPECTROL -> MeasurementData.SpectroL.fromRaw(raw)
                else -> null
            }
        }
    }
}
