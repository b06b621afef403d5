/*
 * Holds one fixed XYZ triple with its reference white and derives other color spaces from it on
 * request. convertTo overwrites value and type in place and returns the same object, so what value
 * holds depends on the last conversion asked for. compareTo converts this object to CIELAB before
 * measuring, so afterwards its value and type are CIELAB regardless of their earlier state.
 */
package com.dalsatra.universalsdk

import androidx.annotation.Size

/**
 * Implementation of IColorData.
 * Wraps raw CIE XYZ data and provides conversion to other color data representations.
 */
internal class ColorData(@Size(3) private val sourceXyz: DoubleArray, override val reference: ReferenceWhite, override val mode: ScanMode = ScanMode.M2) : IColorData {
  /**
   * Starts out as the source array itself, so value and sourceXyz share storage until a conversion
   * replaces value.
   */
  override var value = sourceXyz
    private set
  override var type = IColorData.ColorType.CIEXYZ
    private set
  
  /**
   * Computed from sourceXyz on each read, so it does not depend on the current type.
   */
  override val rgbValue get() = ColorUtils.xyzToSrgb(sourceXyz, reference.xyz)
  
  override fun convertTo(type: IColorData.ColorType): IColorData {
    value = when (type) {
      IColorData.ColorType.CIEXYZ -> sourceXyz
      IColorData.ColorType.CIELAB -> ColorUtils.xyzToLab(sourceXyz, reference.xyz)
      IColorData.ColorType.CIELUV -> ColorUtils.xyzToLuv(sourceXyz, reference.xyz)
      // LCH is reached only through Lab, using the same reference white.
      IColorData.ColorType.CIELCH -> ColorUtils.labToLch(ColorUtils.xyzToLab(sourceXyz, reference.xyz))
    }
    this.type = type
    return this
  }
  
  override fun <D : IColorData> compareTo(other: D, type: IColorData.ColorDifferenceType): Double = when {
    // Uses identity (!==), so two distinct ReferenceWhite objects with equal data still give NaN.
    reference !== other.reference                          -> Double.NaN // can not compare colors at different reference whites
    type == IColorData.ColorDifferenceType.CIE76  -> ColorUtils.deltaE76(convertTo(IColorData.ColorType.CIELAB).value, other.convertTo(IColorData.ColorType.CIELAB).value)
    type == IColorData.ColorDifferenceType.CIE94G -> ColorUtils.deltaE94G(convertTo(IColorData.ColorType.CIELAB).value, other.convertTo(IColorData.ColorType.CIELAB).value)
    type == IColorData.ColorDifferenceType.CIE94T -> ColorUtils.deltaE94T(convertTo(IColorData.ColorType.CIELAB).value, other.convertTo(IColorData.ColorType.CIELAB).value)
    type == IColorData.ColorDifferenceType.CIE2000    -> ColorUtils.deltaE00(convertTo(IColorData.ColorType.CIELAB).value, other.convertTo(IColorData.ColorType.CIELAB).value)
    type == IColorData.ColorDifferenceType.CMC1_1  -> ColorUtils.deltaECmc(convertTo(IColorData.ColorType.CIELAB).value, other.convertTo(IColorData.ColorType.CIELAB).value, 1.0, 1.0)
    type == IColorData.ColorDifferenceType.CMC2_1  -> ColorUtils.deltaECmc(convertTo(IColorData.ColorType.CIELAB).value, other.convertTo(IColorData.ColorType.CIELAB).value, 2.0, 1.0)
    else -> Double.NaN
  }
}
