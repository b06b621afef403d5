/*
 * Suspends the caller while a GATT connection to a device is attempted, then resumes with a
 * GattStatus. A handler that wraps the continuation is stored in connectResultHandler before
 * connecting, so the service's GATT callback can resume the caller later. The function resumes on
 * its own only when connectGatt fails to start.
 */
package com.dalsatra.universalsdk.internal

import android.bluetooth.BluetoothDevice
import android.util.Log
import com.dalsatra.universalsdk.internal.BluetoothLeService.GattConnectionState
import com.dalsatra.universalsdk.internal.BluetoothLeService.GattStatus
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Connect to the given Bluetooth LE device.
 *
 * @param device The device to connect to.
 * @return Connection result
 */
internal suspend fun BluetoothLeService.connectDevice(device: BluetoothDevice) : GattStatus {
    return suspendCancellableCoroutine { cont: CancellableContinuation<GattStatus> ->
        connectResultHandler = connectResultCallback (continuation = cont, service = this@connectDevice)
        var gattStatus: GattStatus
        try {
            gatt = device.connectGatt(this, false, gattCallback)
            connectionStatus = GattConnectionState.STATE_CONNECTING
            gattStatus = GattStatus.SUCCESS
        } catch (exception: SecurityException) {
            Log.e("BluetoothLeService", "Missing permissions encountered when calling connect()")
            gattStatus = GattStatus.ERROR_MISSING_PERMISSIONS
        } catch (exception: Exception) {
            Log.e("BluetoothLeService", "Internal error when calling connect()")
            gattStatus = GattStatus.ERROR_INTERNAL
        }
        // Only the success path sets STATE_CONNECTING, and then the result comes later through the
        // handler. After an exception the error status is returned here, unless connectionStatus
        // already held STATE_CONNECTING.
        if (connectionStatus != GattConnectionState.STATE_CONNECTING) {
            if (cont.isActive) cont.resume(gattStatus)
        }
    }
    }
