package com.dalsatra.universalsdk

import kotlin.collections.slice

/**
 * Implementation of IDensityData.
 * Wraps raw 10-band light reflectance data and converts it to density values.
 */
internal class DensityData(lambda: IntArray, reflectance: FloatArray, override val mode: ScanMode = ScanMode.M2, override val status: DensityStatus = DensityStatus.T) : IDensityData {
  private companion object {
    const val GREY_THRESHOLD = 0.82
  }
  /**
   * Computed once at construction; later reads of value return this same array.
   */
  private val spectralDensity = ColorUtils.spectral10ToDensity(lambda, reflectance, status)
  
  override val value get() = spectralDensity
  /**
   * Example: primaries 0.9, 1.0, 0.95 give 0.9 / 1.0 = 0.9, which is at least 0.82, so index 3.
   */
  override val autoIndex get(): Int {
    val primaryValues = spectralDensity.slice(0..2)
    // NaN from an empty slice makes the ratio test false, falling through to the highest-value
    // search.
    val lowest = primaryValues.minOrNull() ?: Double.NaN
    val highest = primaryValues.maxOrNull() ?: Double.NaN

    // if the ratio of the minimum to the maximum of the first three values reaches GREY_THRESHOLD,
    // the color is nearly grey
    return if (lowest / highest >= GREY_THRESHOLD) IDensityData.DENSITY_CHANNEL_K // return the grey index
           else value.indices.firstOrNull() { value[it] == value.maxOrNull() } ?: -1 // return the index of the highest value
  }
  override val statusLabel get() = status.fullName
}
