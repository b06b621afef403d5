/*
 * Presents one Bluetooth, USB or virtual instrument through IDeviceCompat by choosing a
 * transport-specific IDriver at construction and forwarding most properties to it, with defaults
 * when no driver exists. Connecting runs in a fixed order: connect() stores the listener and
 * checks driver state and licence, connectWithPermission() gets USB permission through a broadcast
 * receiver when needed, and startScope() launches ConnectAction on a fresh IO coroutine scope.
 * Commands then launch their action objects in that same scope, so they only run after a
 * successful startScope. Driver events arrive through internalStateListener and are posted to the
 * main-thread handler as runnables, like the connect and disconnect results.
 */
package com.dalsatra.universalsdk

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.dalsatra.universalsdk.IDeviceCompat.OnDeviceStateChangeListener
import com.dalsatra.universalsdk.internal.AnalyticsUtils
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener
import com.dalsatra.universalsdk.internal.device.BluetoothDeviceTypeA
import com.dalsatra.universalsdk.internal.device.BluetoothDeviceTypeB
import com.dalsatra.universalsdk.internal.device.UsbDeviceTypeA
import com.dalsatra.universalsdk.internal.device.UsbDeviceTypeB
import com.dalsatra.universalsdk.internal.device.VirtualDeviceCommon
import com.dalsatra.universalsdk.internal.device.VirtualDeviceTypeA
import com.dalsatra.universalsdk.internal.device.VirtualDeviceTypeB
import com.dalsatra.universalsdk.internal.driver.DriverMini
import com.dalsatra.universalsdk.internal.driver.DriverMini2
import com.dalsatra.universalsdk.internal.driver.DriverMini3
import com.dalsatra.universalsdk.internal.driver.DriverPro
import com.dalsatra.universalsdk.internal.driver.DriverPro2
import com.dalsatra.universalsdk.internal.driver.DriverQC
import com.dalsatra.universalsdk.internal.driver.DriverSpectro2
import com.dalsatra.universalsdk.internal.driver.DriverSpectroL
import com.dalsatra.universalsdk.internal.driver.IDriver
import java.lang.ref.SoftReference
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Suppress("MemberVisibilityCanBePrivate")
class DeviceCompat : IDeviceCompat {
    /**
     * Utility object to share util functions between different constructors
     */
    companion object Util {
        /**
         * Maps the type found from the Bluetooth advertising name to a driver over a Bluetooth
         * transport; MINI3, SPECTRO2 and SPECTROL get BluetoothDeviceTypeB, the rest
         * BluetoothDeviceTypeA. Any other type, such as one the name does not match, yields null,
         * and the resulting DeviceCompat then reports DISCONNECTED and UNKNOWN.
         */
        private fun getDriver(context: Context, address: String, name: String): IDriver? {
            val type = DeviceType.findByAdvertisingName(name)
            return when (type) {
                DeviceType.MINI -> DriverMini(BluetoothDeviceTypeA(context, address, type))
                DeviceType.MINI2 -> DriverMini2(BluetoothDeviceTypeA(context, address, type))
                DeviceType.MINI3 -> DriverMini3(BluetoothDeviceTypeB(context, address, type))
                DeviceType.PRO -> DriverPro(BluetoothDeviceTypeA(context, address, type))
                DeviceType.PRO2 -> DriverPro2(BluetoothDeviceTypeA(context, address, type))
                DeviceType.QC -> DriverQC(BluetoothDeviceTypeA(context, address, type))
                DeviceType.SPECTRO2 -> DriverSpectro2(BluetoothDeviceTypeB(context, address, type))
                DeviceType.SPECTROL -> DriverSpectroL(BluetoothDeviceTypeB(context, address, type))
                else -> null
            }
        }

        /**
         * Same type-to-driver table as the Bluetooth overload, but the type comes from the USB
         * device's product id and the transport wraps the serial driver. A serial driver with no
         * device returns null before any lookup.
         */
        private fun getDriver(context: Context, driver: UsbSerialDriver): IDriver? {
            val device = driver.device ?: return null
            val type = DeviceType.findByUsbPid(device)
            return when (type) {
                DeviceType.MINI -> DriverMini(UsbDeviceTypeA(context, driver, type))
                DeviceType.MINI2 -> DriverMini2(UsbDeviceTypeA(context, driver, type))
                DeviceType.MINI3 -> DriverMini3(UsbDeviceTypeB(context, driver, type))
                DeviceType.PRO -> DriverPro(UsbDeviceTypeA(context, driver, type))
                DeviceType.PRO2 -> DriverPro2(UsbDeviceTypeA(context, driver, type))
                DeviceType.QC -> DriverQC(UsbDeviceTypeA(context, driver, type))
                DeviceType.SPECTRO2 -> DriverSpectro2(UsbDeviceTypeB(context, driver, type))
                DeviceType.SPECTROL -> DriverSpectroL(UsbDeviceTypeB(context, driver, type))
                else -> null
            }
        }

        /**
         * Virtual counterpart of the two overloads above, with the same A/B split, for instances
         * that need no real hardware.
         */
        private fun getDriver(context: Context, type: DeviceType): IDriver? {
            return when (type) {
                DeviceType.MINI -> DriverMini(VirtualDeviceTypeA(context, type))
                DeviceType.MINI2 -> DriverMini2(VirtualDeviceTypeA(context, type))
                DeviceType.MINI3 -> DriverMini3(VirtualDeviceTypeB(context, type))
                DeviceType.PRO -> DriverPro(VirtualDeviceTypeA(context, type))
                DeviceType.PRO2 -> DriverPro2(VirtualDeviceTypeA(context, type))
                DeviceType.QC -> DriverQC(VirtualDeviceTypeA(context, type))
                DeviceType.SPECTRO2 -> DriverSpectro2(VirtualDeviceTypeB(context, type))
                DeviceType.SPECTROL -> DriverSpectroL(VirtualDeviceTypeB(context, type))
                else -> null
            }
        }

        /**
         * Returns null when the current licence does not cover the type. A supported type can
         * still end up with a null driver if the table above has no entry for it.
         */
        internal fun getVirtual(context: Context, type: DeviceType): DeviceCompat? {
            return if (LicenseManager.Shared.isDeviceTypeSupported(type)) {
                DeviceCompat(context, type)
            } else {
                null
            }
        }
    }

    private val context: Context
    /**
     * Captured once at construction; isLicenseValid fails once the licence manager reports a
     * different session, so instances built in an older session cannot run licensed commands.
     */
    private val sessionId: String? = LicenseManager.Shared.sessionId

    /**
     * Null until startScope runs, so isScopeActive is false and commands fail with ERROR_INTERNAL
     * before a connect gets that far.
     */
    internal var coroutineScope: CoroutineScope? = null
    /**
     * Bound to the main looper, so every listener callback posted below runs on the main thread,
     * whichever thread the driver reported from.
     */
    internal val handler = Handler(Looper.getMainLooper())

    private var usbDriver: UsbSerialDriver? = null
    private var address: String? = null
    /**
     * Starts from the scan value for Bluetooth, 0 for USB and VIRTUAL_RSSI for virtual instances;
     * it also takes part in equals and hashCode.
     */
    override var rssi: Int = Int.MIN_VALUE

    /**
     * Chosen once by the constructor and never replaced; null when the type has no entry in the
     * driver tables.
     */
    internal val driver: IDriver?

    internal val internalStateListener = object : OnInternalStateChangeListener {
        // Only the DISCONNECTED transition is forwarded; other connection states reported by the
        // driver are dropped here.
        override fun onConnectionStateChanged(sender: Any, newState: DeviceState, status: DeviceStatus) {
            if (newState == DeviceState.DISCONNECTED) {
                this@DeviceCompat.onDisconnected(status)
            }
        }

        override fun onBatteryStateChanged(sender: Any, newState: Int) {
            super.onBatteryStateChanged(sender, newState)
            this@DeviceCompat.onBatteryStateChanged(newState)
        }

        override fun onExtPowerStateChanged(sender: Any, newState: Boolean) {
            super.onExtPowerStateChanged(sender, newState)
            this@DeviceCompat.onExtPowerStateChanged(newState)
        }
    }

    /**
     * Soft reference, so the listener can be reclaimed under memory pressure if the caller holds
     * no strong reference to it.
     */
    internal var _extStateListenerReference: SoftReference<OnDeviceStateChangeListener>? = null

    internal var analyticsTracker: AnalyticsUtils.Tracker? = null

    /**
     * Factory constructor for standard device
     */
    internal constructor(context: Context, address: String, name: String, rssi: Int = Int.MIN_VALUE) {
        // Setting address and leaving usbDriver null is what makes interfaceType report BLE for
        // this instance.
        this.context = context
        this.address = address
        this.driver = getDriver(context, address, name)
        this.rssi = rssi
    }

    /**
     * Factory constructor for USB device
     */
    internal constructor (context: Context, serialDriver: UsbSerialDriver) {
        // A set usbDriver with a null address makes interfaceType report USB_CDC.
        this.context = context
        this.usbDriver = serialDriver
        this.driver = getDriver(context, serialDriver)
        rssi = 0 // rssi has no meaning here
    }

    /**
     * Factory constructor for Virtual device
     */
    internal constructor(context: Context, type: DeviceType) {
        // Both address and usbDriver stay null here, so interfaceType is UNDEFINED and id is
        // empty.
        this.context = context
        driver = getDriver(context, type)
        rssi = VirtualDeviceCommon.VIRTUAL_RSSI
    }

    /**
     * False before the first startScope, after the scope is cancelled, and always when there is no
     * driver.
     */
    internal val isScopeActive: Boolean
        get() = coroutineScope?.isActive == true && driver != null

    internal fun isLicenseValid(): Boolean {
        val manager = LicenseManager.Shared
        // All three must hold: the manager is ACTIVE, its session is the one captured at
        // construction, and this instance's type is covered.
        val valid = manager.state == LicenseManagerState.ACTIVE &&
                manager.sessionId == sessionId &&
                manager.isDeviceTypeSupported(type)
        // Failing the check on a live connection also drops it, so measure and runFieldCalibration
        // can disconnect the device as a side effect.
        if (!valid && this.state != DeviceState.DISCONNECTED) {
            // Need to disconnect for a violation
            this.driver?.disconnect(DeviceStatus.ERROR_LICENSE)
        }
        return valid
    }

    /**
     * Each call makes a new scope. SupervisorJob keeps one failed command coroutine from
     * cancelling the others. ConnectAction runs on Dispatchers.IO.
     */
    internal fun startScope() {
        // Dispatchers.IO keeps blocking transport work off the main thread; the scope replaces any
        // earlier one held in coroutineScope.
        coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        if (coroutineScope?.isActive == true)
            coroutineScope?.launch { ConnectAction(this@DeviceCompat)() }
        else
            onDisconnected(DeviceStatus.ERROR_INTERNAL)
    }

    internal fun onConnected() {
        // Posting instead of calling directly means connect results reach the listener on the main
        // thread, after the current call returns.
        handler.post(ConnectedRunnable(this))
    }

    internal fun onDisconnected(status: DeviceStatus) {
        handler.post(DisconnectedRunnable(this, status))
    }

    private fun onBatteryStateChanged(newState: Int) {
        // The runnable is built from this instance alone; newState is not passed on.
        handler.post(BatteryStateChangedRunnable(this))
    }

    private fun onExtPowerStateChanged(newState: Boolean) {
        handler.post(ExtPowerStateChangedRunnable(this, newState))
    }

    override val id: String
        get() = when (interfaceType) {
            InterfaceType.BLE -> this.address
            // Builds "vendor:product:device" as four-digit uppercase hex, for example vendorId
            // 0x0403, productId 0x6001 and deviceId 1002 give "0403:6001:03EA".
            InterfaceType.USB_CDC -> "${String.format("%04X", usbDriver?.device?.vendorId)}:" +
                    "${String.format("%04X", usbDriver?.device?.productId)}:" +
                    String.format("%04X", usbDriver?.device?.deviceId)
            InterfaceType.UNDEFINED -> ""
        } ?: ""

    override val interfaceType: InterfaceType
        get() = when {
            // Decided by which constructor fields are set: exactly one of address and usbDriver
            // must be non-null; a virtual instance has neither and falls to UNDEFINED.
            address != null && usbDriver == null -> InterfaceType.BLE
            address == null && usbDriver != null -> InterfaceType.USB_CDC
            else -> InterfaceType.UNDEFINED
        }

    override val state: DeviceState
        get() = driver?.state ?: DeviceState.DISCONNECTED

    override val type: DeviceType
        get() = driver?.type ?: DeviceType.UNKNOWN

    override val note: String
        get() = driver?.note ?: ""

    override val serialNumber: String
        get() = driver?.serialNumber ?: ""

    override val firmwareVersion: DeviceVersion
        get() = driver?.firmwareVersion ?: DeviceVersion("")

    override val hardwareVersion: DeviceVersion
        get() = driver?.hardwareVersion ?: DeviceVersion("")

    override val softwareVersion: DeviceVersion
        get() = driver?.softwareVersion ?: DeviceVersion("")

    override val batteryLevel: Int?
        get() = driver?.batteryLevel

    /**
     * Missing driver or unknown value both read as false, so callers never see null for these
     * flags.
     */
    override val powerState: Boolean
        get() = driver?.powerState == true

    override val extPowerState: Boolean
        get() = driver?.extPowerState == true

    override val scanTemperature: Float?
        get() = driver?.scanTemperature

    override val referenceTemperature: Float?
        get() = driver?.referenceTemperature

    override val referenceDate: Date?
        get() = driver?.referenceDate

    override val scanCount: Int?
        get() = driver?.scanCount

    /**
     * A new analytics tracker is made on every connect call, replacing any earlier one.
     */
    override fun connect(listener: OnDeviceStateChangeListener) {
        // initialize analytics
        analyticsTracker = AnalyticsUtils.Tracker(context)

        // Stored before any check, so it is already in place when the failure results below are
        // posted.
        this._extStateListenerReference = SoftReference(listener)
        // Also true when driver is null, since null differs from DISCONNECTED, so an instance with
        // no driver always fails here with ERROR_INTERNAL.
        if (driver?.state != DeviceState.DISCONNECTED) {
            onDisconnected(DeviceStatus.ERROR_INTERNAL)
            return
        }
        if (!isLicenseValid()) {
            // With the manager ACTIVE the failure is reported as an unsupported device; otherwise
            // it is a licence error. The state is DISCONNECTED at this point, so the check does
            // not disconnect anything.
            val status = if (LicenseManager.Shared.state == LicenseManagerState.ACTIVE) {
                DeviceStatus.ERROR_UNSUPPORTED_DEVICE
            } else {
                DeviceStatus.ERROR_LICENSE
            }
            onDisconnected(status)
            return
        }
        connectWithPermission()
    }

    /**
     * The part of connect behind the licence check: asks for USB permission when it is missing
     */
    internal fun connectWithPermission() {
        // Logged because a missing permission sends Bluetooth and virtual instances down the
        // USB-only path below.
        Log.d("DeviceCompat", "Driver permission is ${driver?.permissionGranted}")
        if (driver?.permissionGranted != true) {
            // Only a USB instance can ask for permission; any other instance without permission
            // ends with ERROR_INTERNAL.
            val usbDevice = this.usbDriver?.device ?: run {
                Log.e("DeviceCompat", "USB permission request routine started for non USB device")
                onDisconnected(DeviceStatus.ERROR_INTERNAL)
                return
            }

            val usbManager = this@DeviceCompat.context.getSystemService(Context.USB_SERVICE) as UsbManager? ?: run {
                Log.e("DeviceCompat", "Could not get USB manager when requesting permissions")
                onDisconnected(DeviceStatus.ERROR_INTERNAL)
                return
            }

            // From Android 12 the PendingIntent must state its mutability, and it must be mutable
            // so the USB service can add EXTRA_PERMISSION_GRANTED to the broadcast.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            }

            // Setting the package makes the broadcast explicit, so only this app receives the
            // permission result.
            val usbIntent = Intent("com.dalsatra.universalsdk.USB_PERMISSION").apply {
                setPackage(context.packageName)
            }
            // Request code 0 with the same action and package makes every request here resolve to
            // the same PendingIntent.
            @SuppressLint("UnspecifiedImmutableFlag")
            val usbPermissionIntent = PendingIntent.getBroadcast(this@DeviceCompat.context, 0, usbIntent, flags)
            val filter = IntentFilter("com.dalsatra.universalsdk.USB_PERMISSION")

            ContextCompat.registerReceiver(
                context,
                usbPermissionReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            // The receiver must be registered before this call, because the answer arrives
            // asynchronously as the broadcast and continues in usbPermissionReceiver.
            usbManager.requestPermission(usbDevice, usbPermissionIntent)
        } else {
            startScope()
        }
    }

    /**
     * Second half of the permission flow: a granted answer continues to startScope exactly as if
     * permission had been present.
     */
    private val usbPermissionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("com.dalsatra.universalsdk.USB_PERMISSION" == intent.action) {
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                if (granted) {
                    startScope()
                } else {
                    Log.e("DeviceCompat", "Permission denied for device ${this@DeviceCompat.usbDriver?.device}")
                    onDisconnected(DeviceStatus.ERROR_INTERNAL)
                }
            }
            // The receiver unregisters itself after any broadcast it gets, so each permission
            // request gets one answer, and connect() registers it again on its next permission
            // request. A second request before the answer delivers it twice, and the second
            // unregister finds it gone.
            try {
                this@DeviceCompat.context.unregisterReceiver(this)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Only forwards to the driver; the resulting DISCONNECTED state reaches the listener through
     * internalStateListener.
     */
    override fun disconnect() {
        driver?.disconnect()
    }

    override fun ledTest(listener: OnDeviceResultListener) {
        // Command errors found here go to the listener at once on the caller's thread, while
        // action results come from the coroutine launched in the scope.
        if (!isScopeActive) {
            listener.onDeviceResult(CommandStatus.ERROR_INTERNAL)
            return
        }
        coroutineScope?.launch { LedTestAction(this@DeviceCompat, listener)() }
    }

    override val supportedModes: Array<ScanMode>
        get() = driver?.supportedModes ?: arrayOf()

    override val supportedReferences: Array<ReferenceWhite>
        get() = driver?.supportedReferences ?: arrayOf()

    override fun measure(listener: OnDeviceResultListener, vararg modes: ScanMode) {
        // Licence is checked before scope state, so an expired or changed licence reports
        // ERROR_LICENSE and may drop the connection.
        if (!isLicenseValid()) {
            listener.onDeviceResult(CommandStatus.ERROR_LICENSE)
            return
        }
        if (!isScopeActive) {
            listener.onDeviceResult(CommandStatus.ERROR_INTERNAL)
            return
        }
        coroutineScope?.launch { MeasureAction(modes, this@DeviceCompat, listener)() }
    }

    override fun runFieldCalibration(listener: OnDeviceResultListener, tileString: String) {
        if (!isLicenseValid()) {
            listener.onDeviceResult(CommandStatus.ERROR_LICENSE)
            return
        }
        if (!isScopeActive) {
            listener.onDeviceResult(CommandStatus.ERROR_INTERNAL)
            return
        }
        coroutineScope?.launch { RunFieldCalibrationAction(this@DeviceCompat, tileString, listener)() }
    }

    override fun invalidateFieldCalibration(listener: OnDeviceResultListener) {
        // Unlike measure and runFieldCalibration, this and the other setting commands below check
        // only the scope, not the licence.
        if (!isScopeActive) {
            listener.onDeviceResult(CommandStatus.ERROR_INTERNAL)
            return
        }
        coroutineScope?.launch { InvalidateFieldCalibrationAction(this@DeviceCompat, listener)() }
    }

    override val supportsFieldCalibration: Boolean
        get() = driver?.supportsFieldCalibration == true

    override val fieldCalibrationDue: Boolean
        get() = driver?.fieldCalibrationDue == true

    /**
     * Reads NaN and ignores writes when there is no driver.
     */
    override var fieldCalibrationMaxDelta: Double
        get() = driver?.fieldCalibrationMaxDelta ?: Double.NaN
        set(value) { driver?.fieldCalibrationMaxDelta = value }

    override val fieldCalibrationEnabled: Boolean
        get() = driver?.fieldCalibrationEnabled == true

    override fun setFieldCalibrationEnabled(listener: OnDeviceResultListener, enabled: Boolean) {
        if (!isScopeActive) {
            listener.onDeviceResult(CommandStatus.ERROR_INTERNAL)
            return
        }
        coroutineScope?.launch { SetFieldCalibrationAction(this@DeviceCompat, enabled, listener)() }
    }

    override val supportsTemperatureCompensation: Boolean
        get() = driver?.supportsTemperatureCompensation == true

    override val temperatureCompensationEnabled: Boolean
        get() = driver?.temperatureCompensationEnabled == true

    override fun setTemperatureCompensationEnabled(listener: OnDeviceResultListener, enabled: Boolean) {
        if (!isScopeActive) {
            listener.onDeviceResult(CommandStatus.ERROR_INTERNAL)
            return
        }
        coroutineScope?.launch { TemperatureCompensationCoroutine(this@DeviceCompat, enabled, listener).execute() }
    }

    /**
     * Null, not false, when there is no driver to judge the string.
     */
    override fun isTileStringValid(tileString: String): Boolean? {
        return driver?.isTileStringValid(tileString)
    }

    override val supportsHapticFeedback: Boolean
        get() = driver?.supportsHapticFeedback == true

    override val hapticFeedbackEnabled: Boolean
        get() = driver?.hapticFeedbackEnabled == true

    override fun setHapticFeedbackEnabled(listener: OnDeviceResultListener, enabled: Boolean) {
        if (!isScopeActive) {
            listener.onDeviceResult(CommandStatus.ERROR_INTERNAL)
            return
        }
        coroutineScope?.launch { SetHapticFeedbackAction(this@DeviceCompat, enabled, listener)() }
    }

    override val supportsRgbFeedback: Boolean
        get() = driver?.supportsRgbFeedback == true

    override val rgbFeedbackEnabled: Boolean
        get() = driver?.rgbFeedbackEnabled == true

    override fun setRgbFeedbackEnabled(listener: OnDeviceResultListener, enabled: Boolean) {
        if (!isScopeActive) {
            listener.onDeviceResult(CommandStatus.ERROR_INTERNAL)
            return
        }
        coroutineScope?.launch { SetRgbFeedbackAction(this@DeviceCompat, enabled, listener)() }
    }

    override fun hashCode(): Int {
        // Uses the same three values as equals, so instances equal to each other get the same
        // hash; since rssi is a var, both follow its current value.
        return id.hashCode() * rssi.hashCode() * type.value.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (other !is IDeviceCompat)
            return false
        // An instance re-created with a different rssi compares unequal even with the same id and
        // type; the comparison accepts any IDeviceCompat, not only this class.
        return other.id.contentEquals(this.id) && other.rssi == this.rssi && other.type == this.type
    }
}
