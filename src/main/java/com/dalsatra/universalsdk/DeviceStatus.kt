package com.dalsatra.universalsdk

/**
 * The reason a device connection changed state, handed to
 * [IDeviceCompat.OnDeviceStateChangeListener.onDisconnected].
 */
enum class DeviceStatus {
    SUCCESS,
    ERROR_INTERNAL,
    ERROR_TIMEOUT,
    ERROR_DROPPED_CONNECTION,
    ERROR_MAX_ATTEMPTS,
    ERROR_UNSUPPORTED_DEVICE,
    /** The device is not approved for the licence in use. */
    ERROR_UNAUTHORIZED,
    ERROR_LICENSE,
}
