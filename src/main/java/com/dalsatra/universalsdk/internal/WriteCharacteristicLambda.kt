/*
 * Writes a GATT characteristic and suspends until a result arrives. The continuation is stored in
 * characteristicWriteHandler so the write callback can resume it, and a write rejected at once
 * resumes it here with null. Below Android 13 the setter-based API is used; from 13 on, the
 * three-argument call is used.
 */
package com.dalsatra.universalsdk.internal

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothStatusCodes
import android.os.Build
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

@SuppressLint("MissingPermission")
internal suspend fun BluetoothLeService.writeCharacteristicAndWait(
    gatt: BluetoothGatt,
    writeCharacteristic: BluetoothGattCharacteristic,
    value: ByteArray,
    writeType: Int
) = suspendCancellableCoroutine { cont ->
    characteristicWriteHandler = object: BluetoothLeService.WriteCharacteristicCallback(cont) {}

    // The try expression yields whether the write was accepted: the legacy call's boolean, or its
    // status compared with BluetoothStatusCodes.SUCCESS.
    try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            @Suppress("DEPRECATION")
            writeCharacteristic.writeType = writeType

            @Suppress("DEPRECATION")
            writeCharacteristic.value = value

            @Suppress("DEPRECATION")
            gatt.writeCharacteristic(writeCharacteristic)
        } else {
            gatt.writeCharacteristic(writeCharacteristic, value, writeType) == BluetoothStatusCodes.SUCCESS
        }
    } catch (e: SecurityException) {
        Log.e("BluetoothLeService", "Missing permissions when calling gatt.writeCharacteristic()")
        false
    }.also {
        // The continuation is resumed only while it is active, so it is not resumed a second time
        // after it has already completed.
        if (!it && cont.isActive) {
            cont.resume(null) // Resume coroutine since the write failed
        }
    }
}
