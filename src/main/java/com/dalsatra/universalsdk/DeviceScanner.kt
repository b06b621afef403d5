package com.dalsatra.universalsdk

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.CountDownTimer
import android.util.Log
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.lang.ref.SoftReference
import java.lang.ref.WeakReference
import kotlinx.coroutines.withTimeoutOrNull

internal class DeviceScanner
constructor(
    context: Context
) : IDeviceScanner {

    // ------------------------------------------------------------------------
    // Object fields
    // ------------------------------------------------------------------------

    private var onDeviceFoundReference: WeakReference<IDeviceScanner.OnDeviceFoundListener>? = null
    // The search for one id wraps the caller's listener; this keeps the wrapper while its scan runs
    private var searchListener: IDeviceScanner.OnDeviceFoundListener? = null
    // Held softly so the scanner does not keep a listener alive on its own; callers must keep
    // their own reference.
    private var stateListenerReference: SoftReference<IDeviceScanner.OnScannerStateChangeListener>? = null

    // Null when the device has no Bluetooth service; determineState then reports
    // ERROR_BLUETOOTH_UNAVAILABLE.
    private val bluetoothAdapter: BluetoothAdapter? = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    private val leScanner: BluetoothLeScanner? = bluetoothAdapter?.bluetoothLeScanner

    private var timer: CountDownTimer? = null

    private val contextReference: WeakReference<Context> = WeakReference(context)


    // ------------------------------------------------------------------------
    // IDeviceScanner fields
    // ------------------------------------------------------------------------

    override var state: IDeviceScanner.DeviceScannerState = determineState()
        get() {
            // Recoverable states are recomputed on every read, so a granted permission or enabled
            // adapter is picked up without an explicit reset.
            when(field) {
                IDeviceScanner.DeviceScannerState.IDLE,
                IDeviceScanner.DeviceScannerState.ERROR_BLUETOOTH_PERMISSIONS,
                IDeviceScanner.DeviceScannerState.ERROR_BLUETOOTH_DISABLED,
                IDeviceScanner.DeviceScannerState.ERROR_INVALID_HARDWARE_ID,
                IDeviceScanner.DeviceScannerState.ERROR_LICENSE ->
                    field = determineState()

                // These states are kept until they are set explicitly
                IDeviceScanner.DeviceScannerState.ERROR_INTERNAL,
                IDeviceScanner.DeviceScannerState.ERROR_BLUETOOTH_UNAVAILABLE,
                IDeviceScanner.DeviceScannerState.SCANNING -> {}
            }

            return field
        }
        private set


    // ------------------------------------------------------------------------
    // IDeviceScanner functions
    // ------------------------------------------------------------------------

    override fun setOnScannerStateChangeListener(
        listener: IDeviceScanner.OnScannerStateChangeListener
    ) {
        stateListenerReference = SoftReference<IDeviceScanner.OnScannerStateChangeListener>(listener)
    }

    /**
     * Method which lists USB devices available to the phone which can be handled by this SDK.
     * Note that these devices will also be listed under the normal onDeviceFound callback;
     * this method is simply a convenience.
     */
    override fun listUsbDevices(): List<IDeviceCompat> {
        // Check LicenseManager
        if (LicenseManager.Shared.state != LicenseManagerState.ACTIVE) {
            return listOf<IDeviceCompat>()
        }

        // Check if experimental USB is enabled
        val context = contextReference.get() ?: return listOf<IDeviceCompat>()
        val isUsbEnabled = context.resources.getBoolean(R.bool.nix_sdk_enable_experimental_usb)
        if ( ! isUsbEnabled) {
            return listOf<IDeviceCompat>()
        }

        // Obtain the UsbManager from the context
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: return listOf<IDeviceCompat>()

        // Obtain deviceCompats
        val devices = mutableListOf<IDeviceCompat>()
        try {
            val serialDrivers = Util.getAvailableSerialDrivers(usbManager)
            for (driver: UsbSerialDriver in serialDrivers) {
                val device = DeviceCompat(context, driver)
                devices.add(device)
            }
        } catch (e: NoClassDefFoundError) {
            // Gracefully handle if the usb-serial-for-android dependency is not on the classpath
            Log.e(
                "BluetoothDeviceScanner",
                "Could not resolve 'usb-serial-for-android' dependency. USB devices will not be used"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return devices
    }

    override fun start(
        listener: IDeviceScanner.OnDeviceFoundListener,
        scanPeriodMs: Long
    ): IDeviceScanner.DeviceScannerState {
        // If in error state due to disabled Bluetooth, use the activity to request an intent to
        // enable Bluetooth immediately
        contextReference.get()?.let{ context ->
            if (state == IDeviceScanner.DeviceScannerState.ERROR_BLUETOOTH_DISABLED)
                IDeviceScanner.requestBluetoothEnable(context)
        }

        // Guard against trying to start a scan when we are either already scanning, or do not have
        // a valid scanner to use
        if (state != IDeviceScanner.DeviceScannerState.IDLE || leScanner == null) {
            // Returns the current state unchanged, so a second call while scanning reports
            // SCANNING instead of restarting.
            return state
        }

        onDeviceFoundReference = WeakReference(listener)

        // Add usb devices to immediately appear
        for(device in listUsbDevices()) {
            // USB devices are delivered synchronously before the BLE scan begins, so the caller
            // may receive results before this method returns.
            listener.onScanResult(this, device)
        }

        // Start listening, suppress SecurityException if permissions have not been granted
        try {
            // Add general scan filter to only list allowed devices
            val scanFilters = Util.ALLOWED_DEVICE_BLE_FILTERS
            val scanSettings = Util.SCAN_SETTINGS_GENERAL
            leScanner.startScan(scanFilters, scanSettings, scanCallback)

            // Start to countdown
            timer = object : CountDownTimer(scanPeriodMs, scanPeriodMs) {
                override fun onTick(msRemaining: Long) {
                    // We don't need to do anything here...
                }

                override fun onFinish() {
                    // Stop the scan when we finish
                    stop()
                }
            }.start()

            // Update internal state to scanning
            // After this point, the scanning functions must set the state appropriately
            state = IDeviceScanner.DeviceScannerState.SCANNING

            // Tell state listeners
            stateListenerReference?.get()?.onScannerStarted(this)
        } catch (e: SecurityException) {
            state = IDeviceScanner.DeviceScannerState.ERROR_BLUETOOTH_PERMISSIONS
        } catch (e: Exception) {
            e.printStackTrace()
            state = IDeviceScanner.DeviceScannerState.ERROR_INTERNAL
        }

        return state
    }

    override fun startSearchForId(
        listener: IDeviceScanner.OnDeviceFoundListener,
        id: String,
        scanPeriodMs: Long
    ): IDeviceScanner.DeviceScannerState {
        // If in error state due to disabled Bluetooth, use the activity to request an intent to
        // enable Bluetooth immediately
        contextReference.get()?.let{ context ->
            if (state == IDeviceScanner.DeviceScannerState.ERROR_BLUETOOTH_DISABLED)
                IDeviceScanner.requestBluetoothEnable(context)
        }

        // Stop current scan if scanning
        if (state == IDeviceScanner.DeviceScannerState.SCANNING) {
            // Stopping first lets a hardware-id search replace an ordinary scan instead of being
            // rejected by the guard below.
            stop()
        }

        // Guard against trying to start a scan when we are either already scanning, or do not have
        // a valid scanner to use
        if (state != IDeviceScanner.DeviceScannerState.IDLE || leScanner == null) {
            return state
        }

        // Add scannerId-specific filters, set DeviceId
        if ( ! BluetoothAdapter.checkBluetoothAddress(id)) {
            // Checked after the guard, so an invalid id is reported only when the scanner is
            // otherwise ready; the stored state is left unchanged.
            return IDeviceScanner.DeviceScannerState.ERROR_INVALID_HARDWARE_ID
        }
        val scanFilters = mutableListOf<ScanFilter>()
        for (t in LicenseManager.Shared.allowedDeviceTypes) {
            // Each filter requires both an allowed device name and the exact address, so only one
            // physical device can match.
            val f = ScanFilter.Builder().setDeviceName(t.fullName).setDeviceAddress(id).build()
            scanFilters.add(f)
        }

        val overrideListener = object: IDeviceScanner.OnDeviceFoundListener {
            override fun onScanResult(sender: IDeviceScanner, device: IDeviceCompat) {
                // Pass on to user, if there is anything
                listener.onScanResult(sender, device)

                // Kill scan, since the scan was only set out to search for a specific scannerId
                stop()
            }

            override fun onScanFailed(sender: IDeviceScanner, errorCode: Int) {
                super.onScanFailed(sender, errorCode)
                listener.onScanFailed(sender, errorCode)
            }
        }
        searchListener = overrideListener
        onDeviceFoundReference = WeakReference(overrideListener)

        // Start listening, suppress SecurityException if permissions have not been granted
        try {
            val scanSettings = Util.SCAN_SETTINGS_GENERAL
            leScanner.startScan(scanFilters, scanSettings, scanCallback)

            // Start to countdown
            timer = object : CountDownTimer(scanPeriodMs, scanPeriodMs) {
                override fun onTick(msRemaining: Long) {
                    // We don't need to do anything here...
                }

                override fun onFinish() {
                    // Stop the scan when we finish
                    stop()
                }
            }.start()

            // Update internal state to scanning
            // After this point, the scanning functions must set the state appropriately
            state = IDeviceScanner.DeviceScannerState.SCANNING

            // Tell state listeners
            stateListenerReference?.get()?.onScannerStarted(this)
        } catch (e: SecurityException) {
            state = IDeviceScanner.DeviceScannerState.ERROR_BLUETOOTH_PERMISSIONS
        } catch (e: Exception) {
            e.printStackTrace()
            state = IDeviceScanner.DeviceScannerState.ERROR_INTERNAL
        }

        return state
    }

    override fun stop() {
        // Calls when not scanning are ignored, so the timer's onFinish after a manual stop does
        // nothing.
        if (state != IDeviceScanner.DeviceScannerState.SCANNING)
            return

        // Stop listening; doesn't really matter if the timer was still going
        val s = try {
            leScanner?.stopScan(scanCallback)
            timer?.cancel()
            IDeviceScanner.DeviceScannerState.IDLE
        } catch (e: SecurityException) {
            IDeviceScanner.DeviceScannerState.ERROR_BLUETOOTH_PERMISSIONS
        } catch (e: Exception) {
            IDeviceScanner.DeviceScannerState.ERROR_INTERNAL
        }
        // Stop failures are recorded as error states, and listeners are still notified either way.
        state = s

        // Tell state listeners
        stateListenerReference?.get()?.onScannerStopped(this)

        // Clear scan results listener listeners
        onDeviceFoundReference?.clear()
        searchListener = null
    }

    override suspend fun scanForHardwareId(
        id: String,
        scanPeriodMs: Long
    ): IDeviceCompat? {
        // The timeout matches the scan period, so a search with no match returns null instead of
        // waiting forever.
        return withTimeoutOrNull(scanPeriodMs) {
            // Resumes with the first matching device, or null at once if the scan cannot start
            ScanForHardwareIdCoroutine(this@DeviceScanner, id, scanPeriodMs).execute()
        }
    }


    // ------------------------------------------------------------------------
    // Fns
    // ------------------------------------------------------------------------

    fun determineState(): IDeviceScanner.DeviceScannerState {
        // If we need to use a Context, try to resolve it now
        val context = contextReference.get() ?: return IDeviceScanner.DeviceScannerState.ERROR_INTERNAL

        // Retrieve state
        return when {
            // Check that the license is valid
            LicenseManager.Shared.state != LicenseManagerState.ACTIVE -> IDeviceScanner.DeviceScannerState.ERROR_LICENSE

            // Check that bluetooth permissions have been granted
            !IDeviceScanner.isBluetoothPermissionGranted(context) -> {
                IDeviceScanner.DeviceScannerState.ERROR_BLUETOOTH_PERMISSIONS
            }

            // Check that Bluetooth is available
            bluetoothAdapter == null -> IDeviceScanner.DeviceScannerState.ERROR_BLUETOOTH_UNAVAILABLE

            // Check if Bluetooth is enabled
            bluetoothAdapter.isEnabled != true -> IDeviceScanner.DeviceScannerState.ERROR_BLUETOOTH_DISABLED

            // Otherwise, we're in an idle state and ready to start!
            else -> IDeviceScanner.DeviceScannerState.IDLE
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(
            callbackType: Int,
            result: ScanResult?
        ) {
            super.onScanResult(callbackType, result)

            // Check if Bluetooth signal strength is non-positive
            if (result == null || result.rssi > 0)
                return

            // Guard against searching a device that is null or has no address
            val context = contextReference.get() ?: return
            val address = result.device.address ?: return
            val name = Util.getName(result) ?: return
            val scannerId = DeviceCompat(context, address, name, result.rssi)

            // Call listener if there is one
            val listener = onDeviceFoundReference?.get()
            // The license is checked per result, so a license that stops being active mid-scan
            // suppresses further results.
            if (Util.isDiscoverable(scannerId.type)) {
                listener?.onScanResult(this@DeviceScanner, scannerId)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)

            onDeviceFoundReference?.get()?.onScanFailed(this@DeviceScanner, errorCode)
        }
    }


    // ------------------------------------------------------------------------
    // Util
    // ------------------------------------------------------------------------

    private companion object Util {
        private fun getAvailableSerialDrivers(usbManager: UsbManager): List<UsbSerialDriver> {
            val customTable = ProbeTable()
            for (type in LicenseManager.Shared.allowedDeviceTypes) {
                customTable.addProduct(
                    0x2AF6,     // USB vendor ID
                    type.usbPid,
                    CdcAcmSerialDriver::class.java
                )
            }

            val prober = UsbSerialProber(customTable)
            return prober.findAllDrivers(usbManager) ?: listOf()
        }

        /**
         * Rebuilt on each access so it reflects the current list of allowed device types.
         */
        private val ALLOWED_DEVICE_BLE_FILTERS: List<ScanFilter>
            get() {
                val list = mutableListOf<ScanFilter>()
                for(type in LicenseManager.Shared.allowedDeviceTypes) {
                    val filter = ScanFilter.Builder().setDeviceName(type.fullName).build()
                    list.add(filter)
                }
                return list
            }

        private val SCAN_SETTINGS_GENERAL: ScanSettings
            get() {
                val builder = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0L)

                // Callback type and match mode setters are applied only on Android 6.0 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                        .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                }

                return builder.build()
            }

        private fun getName(scanResult: ScanResult?): String? {
            val scanRecord = scanResult?.scanRecord
            if (scanResult == null || scanRecord == null)
                return null

            var index = 0
            // The loop stops two bytes short so that each pass can read a length byte and a type
            // byte; a record shorter than three bytes yields null.
            while(index < scanRecord.bytes.size - 2) {
                val size = scanRecord.bytes[index++].toInt() and 0xFF
                if (size == 0) {
                    // No more data in the scan record
                    break
                }

                // The length byte counts the type byte plus the payload, so a field of size 5 at
                // index 3 needs bytes up to index 8 to exist.
                if (index + size > scanRecord.bytes.size) {
                    // Field length runs past the end of the scan record
                    break
                }

                val type = scanRecord.bytes[index++].toInt()
                // Only complete and shortened local name fields are read; the first one found
                // wins, and later fields are never examined.
                if (type == 0x09 || type == 0x08) {
                    // Found the name
                    val nameBytes = ByteArray(size - 1)
                    var nameIndex = 0
                    var remaining = size - 1
                    while(remaining-- > 0)
                        nameBytes[nameIndex++] = scanRecord.bytes[index++]

                    return String(nameBytes, Charsets.UTF_8)
                }

                // The type byte has already been consumed, so only size - 1 payload bytes remain
                // to skip to the next length byte.
                index += size - 1
            }

            return null
        }

        private fun isDiscoverable(type: DeviceType): Boolean {
            val licenseManager = LicenseManager.Shared
            return licenseManager.state == LicenseManagerState.ACTIVE &&
                    licenseManager.isDeviceTypeSupported(type)
        }
    }
}
