package com.dalsatra.universalsdk.internal.device

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.hardware.usb.UsbManager
import android.os.IBinder
import android.util.Log
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.DeviceType
import com.dalsatra.universalsdk.DeviceVersion
import com.dalsatra.universalsdk.internal.IntNonBlockingQueue
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.SerialService
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.withTimeoutOrNull
import java.lang.ref.WeakReference
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume

/**
 * Common functionality for all USB serial devices
 */
internal abstract class UsbDeviceCommon(
    override val context: Context,
    val serialDriver: UsbSerialDriver,
    override val type: DeviceType
) : IDeviceCommon, OnInternalStateChangeListener {

    /**
     * These stay null until the device is read. The getters below turn null into an empty string
     * or a version built from one.
     */
    protected var noteValue: String? = null
    protected var serialNumberValue: String? = null
    protected var firmwareVersionValue: String? = null
    protected var hardwareVersionValue: String? = null
    protected var softwareVersionValue: String? = null

    private var currentState: DeviceState = DeviceState.DISCONNECTED
    internal var stateListener: OnInternalStateChangeListener? = null

    override val permissionGranted: Boolean
        get() {
            // With no USB device, or no UsbManager, permission counts as not granted.
            val usbDevice = serialDriver.device ?: return false
            val usbManager =
                context.getSystemService(Context.USB_SERVICE) as UsbManager?
            return usbManager?.hasPermission(usbDevice) ?: false
        }

    override val note: String
        get() = noteValue ?: ""

    override val serialNumber: String
        get() = serialNumberValue ?: ""

    override val firmwareVersion: DeviceVersion
        get() = DeviceVersion(firmwareVersionValue ?: "")

    override val hardwareVersion: DeviceVersion
        get() = DeviceVersion(hardwareVersionValue ?: "")

    override val softwareVersion: DeviceVersion
        get() = DeviceVersion(softwareVersionValue ?: "")

    /**
     * USB devices report no battery. Because the queue is null, battery values are neither queued
     * nor cleared, and external power always reads as true.
     */
    override val batteryQueue: IntNonBlockingQueue?
        get() = null

    override val batteryLevel: Int?
        get() = null

    override val extPowerState: Boolean
        get() = true

    private var serialService: SerialService? = null
    internal var listenerRef: WeakReference<out ServiceConnection?>? = null
    // Holds the callback that listenerRef points to, so that it outlives the bind wait
    internal var startServiceCallback: ServiceConnection? = null
    internal var bound = false
    /**
     * serialService is set before the callback is forwarded, so the coroutine resumed through
     * listenerRef already sees the service.
     */
    internal val _serialServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            serialService = (service as SerialService.LocalBinder).service
            listenerRef?.get()?.onServiceConnected(componentName, service)
        }

        // Clearing bound here keeps disconnect from unbinding a service that is already gone.
        override fun onServiceDisconnected(componentName: ComponentName?) {
            serialService = null
            bound = false
        }
    }

    /**
     * The state is stored before listeners are notified, so a listener that reads state sees the
     * new value.
     */
    protected fun updateState(value: DeviceState, status: DeviceStatus) {
        currentState = value
        onConnectionStateChanged(this, value, status)
    }

    override val state: DeviceState
        get() = currentState

    /**
     * Open the connection between the host and the device
     *
     * @param listener the callback for the process of opening connection
     * @return true if the device is connected successfully
     * @see [disconnect]
     */
    override suspend fun connect(listener: OnInternalStateChangeListener): Boolean = connectInternal(listener)

    /**
     * Bind the serial service and open the port; the device types unlock and read the device after it
     */
    internal suspend fun connectInternal(listener: OnInternalStateChangeListener): Boolean {
        // The listener is stored first so that a failed connect still reports its DISCONNECTED
        // status to it.
        stateListener = listener
        // Only a disconnected device goes on to connect. An idle one counts as already connected,
        // and any busy state refuses.
        when (state) {
            DeviceState.DISCONNECTED -> {}
            DeviceState.IDLE -> {
                Log.w(TAG, "Device is already connected")
                return true
            }
            else -> {
                Log.e(TAG, "Device is busy")
                return false
            }
        }
        if (!startService()) {
            Log.e(TAG, "Could not start serial service")
            disconnect(DeviceStatus.ERROR_INTERNAL)
            return false
        }
        // start busy connecting state
        updateState(DeviceState.BUSY_CONNECTING, DeviceStatus.SUCCESS)
        // A null service gives a null status, which is not SUCCESS and is handled as a failed
        // open.
        val statusOpen = serialService?.connect(serialDriver)
        if (statusOpen != SerialService.SerialStatus.SUCCESS) {
            Log.e(TAG, "Received status ${statusOpen?.name} when opening connection")
            disconnect(DeviceStatus.ERROR_INTERNAL)
            return false
        }
        // Installed only after the port opens. Any later serial error tears the device down as a
        // dropped connection.
        serialService?.setSerialErrorListener(object : SerialService.OnSerialErrorListener {
            override fun onSerialError(
                sender: SerialService,
                status: SerialService.SerialStatus,
            ) {
                super.onSerialError(sender, status)
                disconnect(DeviceStatus.ERROR_DROPPED_CONNECTION)
            }
        })
        updateState(DeviceState.IDLE, DeviceStatus.SUCCESS)
        return true
    }

    /**
     * Send a command to the device without monitoring for a response
     */
    internal suspend fun sendCommand(command: ByteArray): Boolean {
        // Without a service nothing is sent. Otherwise the device must be IDLE, holds
        // BUSY_RUNNING_COMMAND during the write and returns to IDLE afterwards.
        serialService?.let { service ->
            if (state != DeviceState.IDLE) return false
            updateState(DeviceState.BUSY_RUNNING_COMMAND, DeviceStatus.SUCCESS)
            service.writeRaw(command).status.let { status ->
                if (status != SerialService.SerialStatus.SUCCESS) {
                    // A write error has already disconnected the device through the error listener
                    if (state == DeviceState.BUSY_RUNNING_COMMAND) updateState(DeviceState.IDLE, DeviceStatus.ERROR_INTERNAL)
                    return false
                }
            }
            updateState(DeviceState.IDLE, DeviceStatus.SUCCESS)
            return true
        }
        return false
    }

    /**
     * Send a command to the device and wait for the expected return
     *
     * @param command the bytearray that is sent over serial
     * @param returnSize number of bytes the response should be
     * @return the bytearray if a response comes back from device, otherwise null
     */
    internal suspend fun serialWriteWithResponse(
        command: ByteArray,
        returnSize: Int = 0
    ): ByteArray? {
        serialService?.let { service ->
            if (state != DeviceState.IDLE) return null
            // sendCommand leaves the device IDLE, so the read moves it to BUSY_DATA_TRANSFER and
            // back.
            if (!sendCommand(command)) return null
            updateState(DeviceState.BUSY_DATA_TRANSFER, DeviceStatus.SUCCESS)
            service.readRaw(returnSize).let { rawResult ->
                if (rawResult.status != SerialService.SerialStatus.SUCCESS) {
                    // A read error has disconnected the device; a read that timed out leaves it idle
                    if (state == DeviceState.BUSY_DATA_TRANSFER) updateState(DeviceState.IDLE, DeviceStatus.ERROR_TIMEOUT)
                    return null
                }
                updateState(DeviceState.IDLE, DeviceStatus.SUCCESS)
                return rawResult.bytes
            }
        }
        return null
    }

    /**
     * Bind to the serial service, giving up after one second
     */
    internal suspend fun startService(): Boolean {
        // The bind is given 1000 ms. The block either returns its result directly or suspends
        // until UsbStartServiceCallback resumes it with true. A timeout gives null, which becomes
        // false.
        return withTimeoutOrNull(1000L) {
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                BindServiceTimeoutBlock(this@UsbDeviceCommon, continuation).invoke(this, continuation)
            } as Boolean
        } ?: run {
            Log.e(TAG, "Timeout when binding to SerialService")
            false
        }
    }

    /**
     * Each step catches its own exceptions, so the device always ends in DISCONNECTED. The battery
     * queue is cleared first, then the port is closed, then the service is unbound.
     */
    override fun disconnect(status: DeviceStatus) {
        super.disconnect(status)
        try {
            serialService?.disconnect()
        } catch (e: Exception) {
            Log.w(TAG, "Exception when closing serial connection")
            e.printStackTrace()
        }
        try {
            if (bound) {
                context.unbindService(_serialServiceConnection)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Exception when unbinding serial service")
        }
        updateState(DeviceState.DISCONNECTED, status)
        // Cleared only after the DISCONNECTED update, so the listener still receives the final
        // status.
        stateListener = null
    }

    override fun onConnectionStateChanged(
        sender: Any,
        newState: DeviceState,
        status: DeviceStatus
    ) {
        // Events are re-sent with this device as the sender, whatever sender arrived.
        stateListener?.onConnectionStateChanged(this, newState, status)
    }

    override fun onBatteryStateChanged(sender: Any, newState: Int) {
        super.onBatteryStateChanged(sender, newState)
        stateListener?.onBatteryStateChanged(this, newState)
        batteryQueue?.add(newState)
    }

    override fun onExtPowerStateChanged(sender: Any, newState: Boolean) {
        super.onExtPowerStateChanged(sender, newState)
        stateListener?.onExtPowerStateChanged(this, newState)
    }

    companion object {
        private const val TAG = "UsbDeviceCommon"
    }
}

/**
 * Resumes [BindServiceTimeoutBlock] once SerialService is bound; the isActive check keeps a late
 * callback after the timeout from resuming twice.
 */
internal class UsbStartServiceCallback(
    private val continuation: CancellableContinuation<Any?>,
    private val device: UsbDeviceCommon
) : ServiceConnection {
    override fun onServiceConnected(componentName: ComponentName?, service: IBinder?) {
        if (continuation.isActive) {
            continuation.resume(true)
            // Clearing the weak reference stops later service connections from being forwarded to
            // this finished wait.
            device.listenerRef?.clear()
        }
    }

    /**
     * Service loss is handled by _serialServiceConnection, which clears the service and bound.
     */
    override fun onServiceDisconnected(componentName: ComponentName?) {}
}
