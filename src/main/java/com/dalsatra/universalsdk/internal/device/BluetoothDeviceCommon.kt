package com.dalsatra.universalsdk.internal.device

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.DeviceVersion
import com.dalsatra.universalsdk.internal.BluetoothLeService
import com.dalsatra.universalsdk.internal.DataUtils
import com.dalsatra.universalsdk.internal.GattAttributes
import com.dalsatra.universalsdk.internal.IntNonBlockingQueue
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Common functionality for Bluetooth device implementations
 *
 * @property context The current context for [BluetoothLeService]
 * @property address Device address
 * @property type Device type
 * @property softwareVersion Software version
 * @property hardwareVersion Hardware version
 * @property firmwareVersion Firmware version
 * @property note Device note
 * @property serialNumber Device serial number
 * @property batteryLevel Most recent battery level
 * @property extPowerState True when external power is connected
 * @property state Internal state
 *
 */
internal abstract class BluetoothDeviceCommon (
    override val context: Context,
    val address: String,
    override val type: DeviceType
) : IDeviceCommon, OnInternalStateChangeListener,
    BluetoothLeService.OnCharacteristicNotifyListener {

    override val permissionGranted: Boolean
        get() = true

    override val firmwareVersion: DeviceVersion
        get() = DeviceVersion(firmwareVersionText ?: "")

    var firmwareVersionText: String? = null

    override val hardwareVersion: DeviceVersion
        get() = DeviceVersion(hardwareVersionText ?: "")

    var hardwareVersionText: String? = null

    override val softwareVersion: DeviceVersion
        get() = DeviceVersion(softwareVersionText ?: "")

    var softwareVersionText: String? = null

    /**
     * The newest queued reading is reported; zero until any battery update arrives.
     */
    override val batteryLevel: Int
        get() = batteryQueue.peekTail() ?: 0

    /**
     * Holds up to ten recent battery readings.
     */
    override val batteryQueue: IntNonBlockingQueue = IntNonBlockingQueue(IDeviceCommon.BATTERY_QUEUE_SIZE)

    override var extPowerState: Boolean = false

    override val note: String
        get() = noteText ?: ""

    var noteText: String? = null

    override val serialNumber: String
        get() = serialNumberText ?: ""

    var serialNumberText: String? = null

    internal var bleService: BluetoothLeService? = null
    override var state: DeviceState = DeviceState.DISCONNECTED
        protected set
    internal var stateListener: OnInternalStateChangeListener? = null
    internal var characteristicListener: BluetoothLeService.OnCharacteristicNotifyListener? = null
    internal var serviceBound: Boolean = false
    internal var serviceConnectionRef: WeakReference<ServiceConnection>? = null
    // Holds the callback that serviceConnectionRef points to, so that it outlives the bind wait
    private var bindConnection: ServiceConnection? = null

    /**
     * Local connection only stores the service; startService learns of completion through
     * serviceConnectionRef, which is cleared after the first bind so later reconnects are not
     * forwarded.
     */
    internal val _bleServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            bleService = (service as BluetoothLeService.LocalBinder).getService()
            serviceConnectionRef?.get()?.onServiceConnected(componentName, service)
        }
        override fun onServiceDisconnected(componentName: ComponentName) {
            bleService = null
            serviceBound = false
        }
    }

    /**
     * Update internal state
     *
     * @param value New [DeviceState]
     * @param status New [DeviceStatus]
     */
    fun setState(value: DeviceState, status: DeviceStatus) {
        state = value
        // Routes through onConnectionStateChanged so every state change reaches the external
        // listener.
        this.onConnectionStateChanged(this, value, status)
    }

    /**
     * Binds to [BluetoothLeService] synchronously
     *
     * @return True when the service has been successfully started
     */
    internal suspend fun startService (): Boolean {
        // Give up when binding takes longer than one second
        return withTimeoutOrNull(1000) {
            // Resumed by BindServiceConnection once the service connects; if bindService never
            // delivers a callback, the surrounding timeout returns null and startService reports
            // false.
            suspendCancellableCoroutine<Boolean> { continuation ->
                bindConnection = BindServiceConnection(continuation, this@BluetoothDeviceCommon)
                serviceConnectionRef = WeakReference(bindConnection)
                // Recorded so disconnect only unbinds after a bind call that succeeded.
                serviceBound = context.bindService(
                    Intent(context, BluetoothLeService::class.java),
                    _bleServiceConnection,
                    Context.BIND_AUTO_CREATE
                )
            }
        } ?: run {
            Log.e("BluetoothDeviceCommon", "Timeout when binding to BluetoothLeService")
            // A bind that was accepted but not connected in time is released
            if (serviceBound) context.unbindService(_bleServiceConnection)
            serviceBound = false
            return false
        }
    }

    /**
     * Reads the device name characteristic (0x2A00) and parses the resulting bytes to a string
     *
     * @return Device name string or null
     */
    internal suspend fun readDeviceName (): String? {
        val service = bleService ?: return null
        val uuid = UUID.fromString(GattAttributes.GENERIC_DEVICE_NAME_CHARACTERISTIC)
        return service.getCharacteristic(uuid)?.let { characteristic ->
            service.readCharacteristic(characteristic)?.let {
                DataUtils.bytesToString(it.second)
            }
        }
    }

    /**
     * The listener is stored before the state check, so even a rejected call replaces the current
     * listener.
     */
    override suspend fun connect(listener: OnInternalStateChangeListener): Boolean {
        stateListener = listener
        when (state) {
            DeviceState.DISCONNECTED -> { /* Proceed */ }
            DeviceState.IDLE -> {
                Log.w("BluetoothDeviceCommon", "Device is already connected")
                return true
            }
            else -> {
                Log.e("BluetoothDeviceCommon", "Device is busy")
                return false
            }
        }
        if (!startService()) {
            Log.e("BluetoothDeviceCommon", "Could not start Bluetooth service")
            return false
        }
        // Connect to Bluetooth device
        var status = BluetoothLeService.GattStatus.ERROR_INTERNAL
        var attempts = 0
        while (true) {
            setState(DeviceState.BUSY_CONNECTING, DeviceStatus.SUCCESS)
            // A null service counts as an internal error and consumes an attempt like any failed
            // connect.
            status = bleService?.connect(address)
                ?: BluetoothLeService.GattStatus.ERROR_INTERNAL
            // At most five connect attempts; the loop ends early on the first success.
            if (++attempts >= 5 || status == BluetoothLeService.GattStatus.SUCCESS) {
                break
            }
        }
        if (status != BluetoothLeService.GattStatus.SUCCESS) {
            // Disconnect also unbinds the service and reports the final status to the listener.
            disconnect(DeviceStatus.ERROR_MAX_ATTEMPTS)
            return false
        }
        // Set listener to intercept connection interrupts
        bleService?.setOnConnectionStateChangeListener(
            object : BluetoothLeService.OnConnectionStateChangeListener {
                // Any GATT drop after a successful connect tears down the session and reports a
                // dropped connection.
                override fun onGattDisconnected(sender: BluetoothLeService, status: Int) {
                    super.onGattDisconnected(sender, status)
                    disconnect(DeviceStatus.ERROR_DROPPED_CONNECTION)
                }
            }
        )
        // Request high connection priority
        bleService?.requestConnectionPriority(
            BluetoothLeService.GattConnectionPriority.CONNECTION_PRIORITY_HIGH
        )
        // Discover services
        setState(DeviceState.BUSY_DISCOVERING, DeviceStatus.SUCCESS)
        // A null service list is treated as a discovery timeout.
        if (bleService?.getSupportedGattServices() == null) {
            disconnect(DeviceStatus.ERROR_TIMEOUT)
            return false
        }
        // Check advertising name
        val deviceType = DeviceType.findByAdvertisingName(readDeviceName())
        if (deviceType != type) {
            Log.e("BluetoothDeviceCommon", "Device type is ${deviceType.shortName} but expected ${type.shortName}")
            disconnect(DeviceStatus.ERROR_UNSUPPORTED_DEVICE)
            return false
        }
        // Connect returns while still busy; subclasses finish subscribing and move to idle.
        setState(DeviceState.BUSY_SUBSCRIBING, DeviceStatus.SUCCESS)
        return true
    }

    override fun disconnect(status: DeviceStatus) {
        // Interface cleanup runs first, then the GATT link closes, then the unbind; each step
        // catches its own exceptions so a later step still runs.
        super<IDeviceCommon>.disconnect(status)
        try {
            bleService?.disconnect()
        } catch (e: Exception) {
            Log.w("BluetoothDeviceCommon", "Exception when closing GATT connection")
            e.printStackTrace()
        }
        try {
            if (serviceBound) context.unbindService(_bleServiceConnection)
        } catch (e: Exception) {
            Log.w("BluetoothDeviceCommon", "Exception when unbinding BLE service")
            e.printStackTrace()
        }
        // The final state is sent before the listener is dropped so the caller sees the disconnect
        // status.
        setState(DeviceState.DISCONNECTED, status)
        stateListener = null
    }

    override fun onConnectionStateChanged (
        sender: Any,
        newState: DeviceState,
        status: DeviceStatus) {
        // This callback is the entry point for internal state
        stateListener?.onConnectionStateChanged(this, newState, status)
    }

    /**
     * Battery callback that forwards the update to the listener and records it in [batteryQueue].
     *
     * @param sender Can be anything
     * @param level Battery level
     */
    override fun onBatteryStateChanged (
        sender: Any,
        level: Int) {
        // Forward before recording, so listeners see the update before batteryLevel reflects it.
        super.onBatteryStateChanged(sender, level)
        stateListener?.onBatteryStateChanged(this, level)
        batteryQueue.add(level)
    }

    /**
     * External power callback that forwards the update to the listener and stores the new state.
     *
     * @param sender Can be anything
     * @param state True when connected
     */
    override fun onExtPowerStateChanged (
        sender: Any,
        state: Boolean) {
        super.onExtPowerStateChanged(sender, state)
        stateListener?.onExtPowerStateChanged(this, state)
        extPowerState = state
    }

    companion object {

        /**
         * Query timeout in milliseconds, five seconds.
         */
        const val QUERY_TIMEOUT_MS: Long = 5000

    }

}
