/*
 * Reads one characteristic over an open GATT connection and suspends until the handler from
 * readCharacteristicCallback resumes the coroutine. A null result means the read could not be
 * started.
 */
package com.dalsatra.universalsdk.internal

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import com.dalsatra.universalsdk.internal.BluetoothLeService.GattStatus
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun BluetoothLeService.readCharacteristic(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) : GattStatus? {
    return suspendCancellableCoroutine { cont: CancellableContinuation<GattStatus?> ->
        characteristicReadHandler = readCharacteristicCallback(cont, this@readCharacteristic)
        // Only SecurityException is caught here. Any other exception from readCharacteristic
        // leaves suspendCancellableCoroutine and reaches the caller.
        val started: Boolean = try {
            gatt.readCharacteristic(characteristic)
        } catch (exception: SecurityException) {
            Log.e("BluetoothLeService", "Missing permissions when calling gatt.readCharacteristic()")
            false
        }
        // The read could not be started, so the callback will never resume the coroutine
        if (!started && cont.isActive) cont.resume(null)
    }
}
