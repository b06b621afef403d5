package com.dalsatra.universalsdk

/**
 * Density readings for one scan, with one value per channel, indexed by the constants below.
 */
interface IDensityData {

    /**
     * Get a density value array [DENSITY_CHANNEL_C, DENSITY_CHANNEL_M, DENSITY_CHANNEL_Y, DENSITY_CHANNEL_K] for the measurement.
     */
    val value: DoubleArray

    /**
     * Get the automatic index for the density data.
     */
    val autoIndex: Int

    /**
     * Get the density status for the spectral data.
     */
    val status: DensityStatus

    /**
     * Get the label for the this.status.
     */
    val statusLabel: String

    /**
     * Get the mode for the spectral data.
     */
    val mode: ScanMode

    /**
     * Index constants into IDensityData.value, which holds the channels in C, M, Y, K order.
     */
    companion object {
        const val DENSITY_CHANNEL_C: Int = 0
        const val DENSITY_CHANNEL_M: Int = 1
        const val DENSITY_CHANNEL_Y: Int = 2
        const val DENSITY_CHANNEL_K: Int = 3
    }
}
