package com.dalsatra.universalsdk

/**
 * The result of a device command, handed to [OnDeviceResultListener.onDeviceResult]. [value] is the
 * code sent with analytics events.
 */
enum class CommandStatus(val value: Int) {
    SUCCESS(0),
    /** The command ran, but the device temperature is outside the calibrated range. */
    WARNING_TEMPERATURE(1),
    ERROR_INTERNAL(2),
    ERROR_TIMEOUT(3),
    /** The device is not connected, or busy with another command. */
    ERROR_NOT_READY(4),
    ERROR_NOT_SUPPORTED(5),
    ERROR_INVALID_ARGUMENT(6),
    ERROR_LOW_POWER(7),
    ERROR_AMBIENT_LIGHT(8),
    /** The field calibration tile measured further from its reference than the allowed delta. */
    ERROR_SCAN_DELTA(9),
    ERROR_LICENSE(10),
}
