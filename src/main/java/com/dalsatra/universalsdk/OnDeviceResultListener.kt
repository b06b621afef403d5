package com.dalsatra.universalsdk

/**
 * Interface for receiving command results from a device.
 */
interface OnDeviceResultListener {
    /**
     * measurements defaults to null, so a status can be reported without results.
     */
    fun onDeviceResult(status: CommandStatus, measurements: Map<ScanMode, IMeasurementData>? = null)

    /**
     * Holds the same two values as the callback, so a result can be passed along or stored as one
     * object.
     */
    class DeviceResult(val status: CommandStatus, val measurements: Map<ScanMode, IMeasurementData>? = null)
}
