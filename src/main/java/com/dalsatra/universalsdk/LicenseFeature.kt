package com.dalsatra.universalsdk

/**
 * The features a licence can enable; [value] is the code used in the licence options.
 */
enum class LicenseFeature(val value: Int) {
    BASIC_DATA(0),
    SPECTRAL_DATA(1),
    DENSITY_DATA(2);

    object Util {
        /**
         * The feature with the code [value], or null.
         */
        fun findByInt(value: Int): LicenseFeature? = entries.firstOrNull { it.value == value }
    }
}
