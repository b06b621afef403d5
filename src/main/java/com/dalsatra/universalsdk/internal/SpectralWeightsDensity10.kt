package com.dalsatra.universalsdk.internal

import com.dalsatra.universalsdk.DensityStatus

/**
 * Densitometric weights for reflectance sampled every 10 nm from 340 to 770 nm (44 samples), ISO
 * 5-3: each channel's spectral products (given there as logarithms, peak 5.000) taken out of the
 * logarithm and scaled to add up to 100, so a density is -log10(sum of weight times reflectance /
 * 100) and the perfect white has density 0. wr, wg, wb are the red, green and blue filters of the
 * status; [WV_10] is ISO visual density. The logarithms are those ArgyllCMS carries for ISO 5-3.
 */
internal class SpectralWeightsDensity10(val wr: DoubleArray, val wg: DoubleArray, val wb: DoubleArray) {
    companion object {
        /**
         * Status T weights. Entry i of each array lies at 340 + 10*i nm. The red peak 31.9598 at
         * index 26 is at 600 nm, green 19.0714 at 530 nm and blue 14.0626 at 460 nm.
         */
        private val STATUS_T = SpectralWeightsDensity10(
            doubleArrayOf(
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.001, 0.0192, 0.1437, 9.5853, 31.9598, 27.1396, 17.5632,
                7.991, 3.196, 1.5981, 0.4793, 0.1598, 0.0959, 0.0479, 0.016, 0.0032, 0.001, 0.0,
                0.0, 0.0, 0.0, 0.0
            ),
            doubleArrayOf(
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0006, 0.1907,
                0.9536, 5.3381, 12.9834, 17.5545, 19.0714, 16.7644, 12.6005, 8.0055, 4.1917, 1.7155,
                0.4769, 0.1335, 0.0172, 0.0019, 0.0006, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0
            ),
            doubleArrayOf(
                0.0004, 0.0014, 0.0028, 0.0141, 0.0422, 0.2109, 0.8435, 2.3882, 5.6243, 8.4347,
                11.5363, 13.215, 14.0626, 13.648, 11.9417, 9.1426, 5.6243, 2.5297, 0.7032, 0.0281,
                0.0056, 0.0004, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0
            )
        )

        /**
         * Visual weights, not reached through fromStatus. The peak 9.4567 at index 23 is at 570
         * nm. A flat reflectance of 0.1 gives a weighted sum near 10, so density 1.
         */
        val WV_10 = doubleArrayOf(
            0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0003, 0.002, 0.0078, 0.0265, 0.0719, 0.1163, 0.2098,
            0.3612, 0.6219, 1.0393, 1.7854, 3.0814, 4.7615, 6.3204, 7.5987, 8.5653, 9.2202, 9.4567,
            9.2202, 8.5456, 7.5464, 6.3495, 5.0903, 3.7046, 2.563, 1.6358, 0.9744, 0.5306, 0.2922,
            0.1458, 0.0753, 0.0396, 0.0204, 0.0104, 0.0051, 0.0026, 0.0013, 0.0003
        )

        /** The weights of [status]. */
        fun fromStatus(status: DensityStatus): SpectralWeightsDensity10 = when (status) {
            // There is no else branch, so a new DensityStatus entry stops this from compiling
            // until its weights exist.
            DensityStatus.T -> STATUS_T
        }
    }
}
