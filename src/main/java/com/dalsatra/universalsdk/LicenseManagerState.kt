package com.dalsatra.universalsdk

/**
 * The states of the [LicenseManager].
 */
enum class LicenseManagerState {
    INACTIVE,
    ACTIVE,
    ERROR_LICENSE_BAD_SIGNATURE,
    ERROR_LICENSE_INVALID_OPTIONS,
    ERROR_LICENSE_EXPIRED,
}
