/*
 * Suspends a coroutine while writing a byte value to a GATT characteristic. Before the write
 * starts, it gives the suspended continuation to a listener stored on the device. If the write
 * cannot start, or permissions are missing, the coroutine resumes with null. Otherwise it stays
 * suspended until the continuation handed to that listener is resumed.
 */
package com.dalsatra.universalsdk.internal.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothStatusCodes
import android.os.Build
import android.util.Log
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

internal class BluetoothWriteCharacteristicLambda(
    device: BluetoothDeviceTypeB,
    gatt: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic,
    value: ByteArray,
    uuid: UUID
) : suspend (CoroutineScope) -> Any? {

    private val device: BluetoothDeviceTypeB

    private val gatt: BluetoothGatt

    private val characteristic: BluetoothGattCharacteristic

    private val value:ByteArray

    private val uuid: UUID

    init {
        this.device = device
        this.gatt = gatt
        this.characteristic = characteristic
        this.value = value
        this.uuid = uuid
    }

    override suspend fun invoke(scope: CoroutineScope): Any? = suspendCancellableCoroutine { continuation: CancellableContinuation<Any?> ->
        device.characteristicListener = RunCommandNotifyListener(device, continuation, uuid)
        var success = false
        try {
            // Below API 33 the value is stored on the characteristic object and the call returns a
            // Boolean. From API 33 on, the value and write type are passed directly and only a
            // SUCCESS status code counts as started.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                characteristic.value = value
                success = gatt.writeCharacteristic(
                    characteristic
                )
            } else {
                val writeResult = gatt.writeCharacteristic(
                    characteristic,
                    value,
                    characteristic.writeType
                )
                success = writeResult == BluetoothStatusCodes.SUCCESS
            }
        } catch (e: SecurityException) {
            // A missing permission leaves success false, so the coroutine resumes with null below.
            Log.e(
                "BluetoothDeviceTypeB",
                "Missing Bluetooth permissions when calling runCommand()"
            )
        }
        // A write that could not be started completes the command with no result
        if (!success && continuation.isActive) {
            // The isActive check skips resuming a continuation that is already resumed or
            // cancelled. Resuming an already resumed continuation would throw.
            continuation.resume(null)
        }
    }
}
