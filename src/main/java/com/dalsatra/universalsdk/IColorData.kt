package com.dalsatra.universalsdk

/**
 * Colour values of one measurement at one reference white, in one colour space at a time.
 */
interface IColorData {
    /** The colour spaces a colour converts to. */
    enum class ColorType { CIEXYZ, CIELAB, CIELUV, CIELCH }

    /** The colour-difference formulas: CIE76, CIE94 (graphic arts, textiles), CIEDE2000, CMC l:c. */
    enum class ColorDifferenceType { CIE76, CIE94G, CIE94T, CIE2000, CMC1_1, CMC2_1 }

    /** The colour values in [type]. */
    val value: DoubleArray

    /** The colour space of [value]. */
    val type: ColorType

    /** The colour as sRGB, 0..255 per channel. */
    val rgbValue: IntArray

    /** The reference white of the colour. */
    val reference: ReferenceWhite

    /** The scan mode of the colour. */
    val mode: ScanMode

    /** Converts the colour to [type]. */
    fun convertTo(type: ColorType): IColorData

    /** The colour difference to [other], NaN across different reference whites. */
    fun <D : IColorData> compareTo(other: D, type: ColorDifferenceType = ColorDifferenceType.CIE2000): Double
}
