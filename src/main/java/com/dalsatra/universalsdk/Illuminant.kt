package com.dalsatra.universalsdk

/**
 * CIE standard illuminants: D50 (horizon daylight, 5003 K) and D65 (noon daylight, 6504 K).
 */
enum class Illuminant {
    D50,
    D65
}
