/*
 * Simulates a connected device without hardware, giving fixed identity values chosen by device
 * type, a connection state machine and the relaying of state events. connect stores the caller's
 * listener and moves DISCONNECTED to IDLE through updateState, which sets state and then calls
 * this object's own onConnectionStateChanged, which forwards the event to the stored listener with
 * this object as sender. Battery values reported to it are forwarded and appended to batteryQueue,
 * whose newest entry becomes batteryLevel. disconnect reports DISCONNECTED before dropping the
 * listener, so the listener hears the final transition.
 */
package com.dalsatra.universalsdk.internal.device

import android.content.Context
import android.util.Log
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.DeviceVersion
import com.dalsatra.universalsdk.LicenseManager
import com.dalsatra.universalsdk.internal.IntNonBlockingQueue
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener

// Common base class that simulates the capabilities of all device types
abstract class VirtualDeviceCommon(
    override val context: Context,
    final override val type: DeviceType,
) : IDeviceCommon, OnInternalStateChangeListener {
    /**
     * Assigned once in init: the type's prefix, then the serial prefix, then "ZZ999", or empty for
     * types without a prefix.
     */
    final override val note: String

    // "000000000000000000003210FEDCBA9876543210" is a mock serial number
    override val serialNumber: String =
        if (type == DeviceType.SPECTRO2) "00A12345" else "000000000000000000003210FEDCBA9876543210"

    override val hardwareVersion: DeviceVersion =
        when (type) {
            DeviceType.MINI2 -> DeviceVersion("H2.2.1")
            DeviceType.MINI3 -> DeviceVersion("H6.1.9")
            DeviceType.PRO -> DeviceVersion("H2.7.A")
            DeviceType.PRO2 -> DeviceVersion("H2.2.0")
            DeviceType.QC -> DeviceVersion("H2.2.0")
            DeviceType.SPECTRO2 -> DeviceVersion("F3.2.6")
            else -> DeviceVersion("H1.0.0")
        }

    /**
     * MINI3 is not listed here, so it falls to F1.0.0 even though hardwareVersion gives it its own
     * value.
     */
    override val firmwareVersion: DeviceVersion =
        when (type) {
            DeviceType.MINI2 -> DeviceVersion("F4.6.5")
            DeviceType.PRO -> DeviceVersion("F3.6.0")
            DeviceType.PRO2 -> DeviceVersion("F4.6.5")
            DeviceType.QC -> DeviceVersion("F4.6.5")
            DeviceType.SPECTRO2 -> DeviceVersion("F2.0.0")
            DeviceType.MINI -> DeviceVersion("F1.1.0")
            else -> DeviceVersion("F1.0.0")
        }
    override val softwareVersion: DeviceVersion = DeviceVersion("S1.0.0")
    override val permissionGranted: Boolean // Virtual objects do not require permission
        get() = true

    override val batteryQueue = IntNonBlockingQueue(IDeviceCommon.BATTERY_QUEUE_SIZE)
    /**
     * Newest queued value, or 90 while the queue is empty, for example before any battery event
     * has arrived.
     */
    override val batteryLevel: Int
        get() = batteryQueue.peekTail() ?: 90

    override val extPowerState: Boolean
        get() = false

    /**
     * Set by connect and cleared by disconnect; while it is null, forwarded events are dropped.
     */
    internal var stateListener: OnInternalStateChangeListener? = null

    /**
     * Subclasses change this through updateState so that every change also notifies the listener.
     */
    override var state: DeviceState = DeviceState.DISCONNECTED
        protected set

    init {
        val allocations = LicenseManager.allocations
        // Takes the first licensed allocation, or "C0001" when there is none; for example MINI2
        // with no allocations gets the note "0001C0001ZZ999".
        val serialPrefix = if (allocations.any()) allocations.first() else "C0001"
        var prefix = when (type) {
            DeviceType.MINI ->  "0300"
            DeviceType.MINI2 -> "0001"
            DeviceType.MINI3 -> "5501"
            DeviceType.PRO2 ->  "2300"
            DeviceType.QC ->    "3300"
            DeviceType.SPECTRO2 -> "9401"
            DeviceType.SPECTROL -> "B601"
            else -> ""
        }
        if (prefix.isNotEmpty()) {
            note = prefix + serialPrefix + "ZZ999"
        } else {
            note = ""
        }
    }

    fun updateState(newState: DeviceState, status: DeviceStatus) {
        // State is assigned before notifying, so a listener that reads state inside the callback
        // sees the new value.
        state = newState
        onConnectionStateChanged(this, newState, status)
    }

    override suspend fun connect(listener: OnInternalStateChangeListener): Boolean {
        // The listener is replaced even when the call below returns false because the device is
        // busy.
        stateListener = listener
        return when (state) {
            DeviceState.DISCONNECTED -> {
                updateState(DeviceState.IDLE, DeviceStatus.SUCCESS)
                true
            }
            // Already connected: succeeds without sending another state event.
            DeviceState.IDLE -> {
                Log.w("VirtualDeviceCommon", "Device is already connected")
                true
            }
            else -> {
                Log.e("VirtualDeviceCommon", "Device is busy")
                false
            }
        }
    }

    override suspend fun unlock(): Byte = 1 // Always unlocked

    override fun disconnect(status: DeviceStatus) {
        super.disconnect(status)
        // The event is sent while stateListener is still set; clearing it first would silence the
        // DISCONNECTED notification.
        updateState(DeviceState.DISCONNECTED, status)
        stateListener = null
    }

    // Implement OnInternalStateChangeListener
    override fun onConnectionStateChanged(sender: Any, newState: DeviceState, status: DeviceStatus) {
        // The incoming sender is ignored and replaced by this device.
        stateListener?.onConnectionStateChanged(this, newState, status)
    }
    override fun onBatteryStateChanged(sender: Any, newState: Int) {
        super.onBatteryStateChanged(sender, newState)
        stateListener?.onBatteryStateChanged(this, newState)
        // Stored after forwarding, so a listener that reads batteryLevel during the callback still
        // sees the previous value.
        batteryQueue.add(newState)
    }
    override fun onExtPowerStateChanged(sender: Any, newState: Boolean) {
        super.onExtPowerStateChanged(sender, newState)
        stateListener?.onExtPowerStateChanged(this, newState)
    }

    companion object {
        const val VIRTUAL_RSSI = -20 // dBm
    }
}
