package com.dalsatra.universalsdk

/**
 * CIE standard observers: CIE1931 (2 degree) and CIE1964 (10 degree).
 */
enum class Observer {
    CIE1931,
    CIE1964
}
