package com.dalsatra.universalsdk

/**
 * Reference whites: an [illuminant] seen by an [observer], with its white point [xyz] (Y = 1,
 * ASTM E308). NONE stands for no reference white.
 */
enum class ReferenceWhite(val illuminant: Illuminant?, val observer: Observer?, val xyz: DoubleArray) {
    NONE(null, null, doubleArrayOf(Double.NaN, Double.NaN, Double.NaN)),
    D50_2(Illuminant.D50, Observer.CIE1931, doubleArrayOf(0.96422, 1.0, 0.82521)),
    D65_2(Illuminant.D65, Observer.CIE1931, doubleArrayOf(0.95047, 1.0, 1.08883)),
    D65_10(Illuminant.D65, Observer.CIE1964, doubleArrayOf(0.94811, 1.0, 1.07304));

    companion object {
        /** The reference white of [illuminant] and [observer], or [NONE]. */
        fun select(illuminant: Illuminant, observer: Observer): ReferenceWhite =
            entries.firstOrNull { it.illuminant == illuminant && it.observer == observer } ?: NONE
    }
}
