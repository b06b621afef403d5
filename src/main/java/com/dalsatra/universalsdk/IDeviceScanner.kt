package com.dalsatra.universalsdk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Finds devices over Bluetooth LE (and USB) for the device types the licence allows. Create one
 * with [IDeviceScanner.create].
 */
interface IDeviceScanner {

    enum class DeviceScannerState {
        IDLE,
        SCANNING,
        ERROR_BLUETOOTH_PERMISSIONS,
        ERROR_BLUETOOTH_DISABLED,
        ERROR_BLUETOOTH_UNAVAILABLE,
        ERROR_INVALID_HARDWARE_ID,
        ERROR_LICENSE,
        ERROR_INTERNAL
    }

    interface OnDeviceFoundListener {
        /**
         * A device was found; [device] carries its advertised name and signal strength.
         */
        fun onScanResult(sender: IDeviceScanner, device: IDeviceCompat)

        /**
         * The Bluetooth LE scan failed with a ScanCallback error code.
         */
        fun onScanFailed(sender: IDeviceScanner, errorCode: Int) {}
    }

    interface OnScannerStateChangeListener {
        fun onScannerStarted(sender: IDeviceScanner)
        fun onScannerStopped(sender: IDeviceScanner)
    }

    val state: DeviceScannerState

    fun setOnScannerStateChangeListener(listener: OnScannerStateChangeListener)

    /**
     * USB devices this library can use; empty without an active licence.
     */
    fun listUsbDevices(): List<IDeviceCompat>

    /**
     * Scans for [scanPeriodMs] milliseconds and hands each device found to [listener].
     *
     * @return The scanner state after the call, [DeviceScannerState.SCANNING] when it started
     */
    fun start(listener: OnDeviceFoundListener, scanPeriodMs: Long): DeviceScannerState

    /**
     * Scans for the one device with the Bluetooth address [id] and stops when it is found.
     */
    fun startSearchForId(listener: OnDeviceFoundListener, id: String, scanPeriodMs: Long): DeviceScannerState

    fun stop()

    /**
     * Searches for the device with the Bluetooth address [id].
     *
     * @return The device, or null when it was not found within [scanPeriodMs]
     */
    suspend fun scanForHardwareId(id: String, scanPeriodMs: Long): IDeviceCompat?

    companion object {
        fun create(context: Context): IDeviceScanner = DeviceScanner(context)

        /**
         * The runtime permissions the manifest declares for Bluetooth LE on this Android version.
         */
        private val bluetoothPermissions: List<String>
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                listOf(
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            }

        fun isBluetoothPermissionGranted(context: Context): Boolean = bluetoothPermissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Asks the user to turn Bluetooth on.
         */
        fun requestBluetoothEnable(context: Context) {
            context.startActivity(
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
