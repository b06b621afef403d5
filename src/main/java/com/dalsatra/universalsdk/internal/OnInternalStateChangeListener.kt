package com.dalsatra.universalsdk.internal

import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus

/**
 * Internal callbacks for device state; only the connection callback must be implemented, the
 * others default to no-ops.
 */
interface OnInternalStateChangeListener {

    /**
     * Invoked if the connection state of a device changes
     *
     * @param sender Originator of the state change
     * @param newState New state of the connection
     * @param status The error code status
     */
    fun onConnectionStateChanged(sender: Any, newState: DeviceState, status: DeviceStatus)

    /** Invoked if the battery state changes */
    fun onBatteryStateChanged(sender: Any, newState: Int) { }

    /** Invoked if the power connection state changes */
    fun onExtPowerStateChanged(sender: Any, newState: Boolean) { }
}
