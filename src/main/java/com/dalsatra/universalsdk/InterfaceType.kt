package com.dalsatra.universalsdk

/**
 * How a device is attached. [value] is the code sent with analytics events; a virtual device is
 * [UNDEFINED].
 */
enum class InterfaceType(val value: Int) {
    UNDEFINED(0),
    BLE(1),
    USB_CDC(2),
}
