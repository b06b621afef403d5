package com.dalsatra.universalsdk

/**
 * Densitometric status (ISO 5-3) of density data; T is the status used in North America.
 */
enum class DensityStatus(val fullName: String) {
    T("Status T")
}
