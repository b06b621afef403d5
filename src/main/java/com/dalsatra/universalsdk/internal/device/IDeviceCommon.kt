package com.dalsatra.universalsdk.internal.device

import android.content.Context
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.DeviceVersion
import com.dalsatra.universalsdk.internal.IntNonBlockingQueue
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener

/**
 * Common functionality for all Nix devices
 */
interface IDeviceCommon {

    /**
     * TEMPERATURE_ERROR is matched by equality, so -0x8000 (that is, -32768) is never a usable
     * reading. BATTERY_QUEUE_SIZE caps the queue at 10 values.
     */
    companion object {
        /**
         * A temperature value represents an error if it is equal to this value
         */
        const val TEMPERATURE_ERROR = -0x8000

        /**
         * Maximum number of elements that can be held by the battery queue
         */
        const val BATTERY_QUEUE_SIZE = 10
    }

    /**
     * The context given to the device
     */
    val context: Context

    /**
     * The current operational state of the device
     */
    val state: DeviceState

    /**
     * The type of Nix device
     */
    val type: DeviceType

    /**
     * True if the SDK has permission to use the device
     * Needs special permission on Android
     */
    val permissionGranted: Boolean

    /**
     * The Nix internal note found in flash memory.
     */
    val note: String

    /**
     * The serial number of the device
     */
    val serialNumber: String

    /**
     * The current firmware version of the device
     */
    val firmwareVersion: DeviceVersion

    /**
     * The current hardware version of the device
     */
    val hardwareVersion: DeviceVersion

    /**
     * The current software version of the device
     */
    val softwareVersion: DeviceVersion

    /**
     * Queue of battery level values
     */
    val batteryQueue: IntNonBlockingQueue?

    /**
     * If battery level exists: the value of the battery level
     */
    val batteryLevel: Int?

    /**
     * If battery level exists: true when plugged into power source
     */
    val extPowerState: Boolean

    /**
     * Open the connection between the host and the device
     *
     * @param listener the callback for the process of opening connection
     * @return true if the device is connected successfully
     */
    suspend fun connect(listener: OnInternalStateChangeListener): Boolean

    /**
     * Close the connection between the host and the device
     *
     * @param status the reason for disconnection as interpreted within the SDK
     */
    fun disconnect(status: DeviceStatus) {
        // A null queue makes this a no-op. Overrides should call super so that battery levels from
        // an earlier connection are not reported after a reconnect.
        batteryQueue?.clear()
    }

    /**
     * Perform unlocking procedures to send commands to the device
     */
    suspend fun unlock(): Byte?
}
