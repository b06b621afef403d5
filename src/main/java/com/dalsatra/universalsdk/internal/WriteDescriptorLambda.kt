/*
 * Writes a GATT descriptor and suspends until it completes. descriptorWriteHandler keeps the
 * continuation for the write callback, and a write rejected at once resumes it here with false.
 * Below Android 13 the value is set on the descriptor before the call; from 13 on it is passed in
 * directly.
 */
package com.dalsatra.universalsdk.internal

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothStatusCodes
import android.os.Build
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

@SuppressLint("MissingPermission")
internal suspend fun BluetoothLeService.writeDescriptorAndWait(
    gatt: BluetoothGatt,
    writeDescriptor: BluetoothGattDescriptor,
    value: ByteArray
) = suspendCancellableCoroutine { cont ->
    descriptorWriteHandler = object: BluetoothLeService.WriteDescriptorCallback(cont) {}

    try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            @Suppress("DEPRECATION")
            writeDescriptor.value = value

            @Suppress("DEPRECATION")
            gatt.writeDescriptor(writeDescriptor)
        } else {
            gatt.writeDescriptor(writeDescriptor, value) == BluetoothStatusCodes.SUCCESS
        }
    } catch (e: SecurityException) {
        // A SecurityException counts as a rejected write, so the caller is still resumed instead
        // of waiting.
        Log.e("BluetoothLeService", "Missing permissions when calling gatt.writeDescriptor()")
        false
    }.also {
        if (!it && cont.isActive) {
            cont.resume(false) // Resume coroutine since the write failed
        }
    }
}
