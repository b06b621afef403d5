/*
 * Starts GATT service discovery on an open connection and suspends until a result arrives. The
 * handler built from the continuation is stored in servicesDiscoveredHandler before
 * discoverServices is called. A null result means discovery never started.
 */
package com.dalsatra.universalsdk.internal

import android.bluetooth.BluetoothGatt
import android.util.Log
import com.dalsatra.universalsdk.internal.BluetoothLeService.GattStatus
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun BluetoothLeService.getSupportedGattServices(gatt: BluetoothGatt) : GattStatus? {
        return suspendCancellableCoroutine { cont: CancellableContinuation<GattStatus?> ->
            servicesDiscoveredHandler = getSupportedGattServicesCallback(cont, this@getSupportedGattServices, gatt)
            var started: Boolean
            try {
                // A false return means the discovery request was not started. Both exception cases
                // are treated the same way as that false.
                started = gatt.discoverServices()
            } catch (exception: SecurityException) {
                Log.e("BluetoothLeService", "Missing permissions when calling discoverServices()")
                started = false
            } catch (exception: Exception) {
                Log.e("BluetoothLeService", "Internal error when calling discoverServices()")
                started = false
            }
            // Discovery could not be started, so the callback will never resume the coroutine
            if (cont.isActive && !started) cont.resume(null)
        }
    }
