/*
 * Suspends a coroutine while a one-byte scan request is written to a GATT characteristic of a
 * BluetoothDeviceTypeA, then returns the value that the pending continuation is resumed with. The
 * first pass (label 0) builds a cancellable continuation, installs it in a
 * RequestScanNotifyListener as the device's characteristicListener, and then writes. The second
 * pass (label 1) unwraps the resumed result. If the write cannot be started, the continuation is
 * resumed with null at once, so the caller gets null instead of waiting.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Build
import android.util.Log

import java.util.UUID

import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.coroutines.jvm.internal.probeCoroutineSuspended

import kotlinx.coroutines.CancellableContinuationImpl

internal class ScanTimeoutBlock(@JvmField val device: BluetoothDeviceTypeA, @JvmField val gatt: BluetoothGatt, 
    @JvmField val characteristic: BluetoothGattCharacteristic, @JvmField val uuid: UUID, completion: Continuation<Any?>?) :
    SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * Holds 0 before the write and 1 once the continuation is installed; any other value on entry
     * throws IllegalStateException.
     */
    @JvmField
    var label: Int = 0

    /**
     * Copies of gatt and characteristic, kept across the suspension.
     */
    @JvmField
    var savedGatt: Any? = null

    @JvmField
    var savedCharacteristic: Any? = null

    /** Writes the scan request to the characteristic and suspends until the device callback resumes with the result. */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        val outcome: Any?
        when (this.label) {
            0 -> {
                // A failure passed in at start is rethrown before any write is attempted.
                result.getOrThrow()
            val owner = this.device
            val gatt = this.gatt
            val characteristic = this.characteristic
            val uuid = this.uuid
            this.savedGatt = gatt
            this.savedCharacteristic = characteristic
            // label moves to 1 before the listener is installed, because the listener may resume
            // the coroutine on another thread before this call returns, and that resume must land
            // in branch 1.
            label = 1

                    // Wrapping the intercepted coroutine makes a resume from the Bluetooth
                    // callback go through the coroutine's dispatcher; initCancellability links it
                    // to the parent job, if any, so cancellation can end the wait.
                    val cont = CancellableContinuationImpl<Any?>(this.intercepted(), 1)
                    cont.initCancellability()

// set the callback that the device calls to resume this coroutine
                owner.characteristicListener = RequestScanNotifyListener(owner, cont, uuid)

                var written: Boolean
// write a single byte to the characteristic to request a scan
                val data = byteArrayOf(-1)
                try {
                    // Below Android 13 (API 33) the value is staged on the characteristic and the
                    // Boolean write is used. From 13 on, the overload returning a status code is
                    // compared with GATT_SUCCESS.
                    written = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // Method deprecated, but still necessary for compatibility with Android versions below 13
                        characteristic.value = data
                        gatt.writeCharacteristic(characteristic)
                    } else {
                        if (gatt.writeCharacteristic(characteristic, data,
                                characteristic.writeType) == BluetoothGatt.GATT_SUCCESS
                        ) true else false
                    }
                } catch (e: SecurityException) {
                    // A SecurityException from missing Bluetooth permissions is logged and treated
                    // as a failed write.
                    Log.e("BluetoothDeviceTypeA", "Missing Bluetooth permissions when calling requestScan()")
                    written = false
                }
                // After a failed write, the wait is ended here with null so the coroutine does not
                // wait for a callback. isActive skips this if the continuation was already resumed
                // or cancelled.
                if (!written && cont.isActive) {
                    cont.resumeWith(Result.success(null))
                }


                // getResult gives COROUTINE_SUSPENDED while nothing has resumed the continuation.
                // If it was already resumed, for example with null after a failed write, the value
                // comes back directly and is returned without suspending. If the continuation was
                // cancelled, this call throws.
                outcome = cont.getResult()
                if (outcome === COROUTINE_SUSPENDED) {
                    // Lets debugger tooling record the suspension.
                    probeCoroutineSuspended(this)
                }
                if (outcome === suspended) {
                    return suspended
                }
            }
            1 -> {
                val characteristic = this.savedCharacteristic as BluetoothGattCharacteristic
                val gatt = this.savedGatt as BluetoothGatt
                // Unwraps the value the listener resumed with; a failure such as cancellation is
                // rethrown to the caller.
                outcome = result.getOrThrow()
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return outcome
    }

    public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit?> {
        // Each call gets a new instance with the same device, gatt, characteristic and uuid,
        // starting at label 0.
        return ScanTimeoutBlock(device, gatt, characteristic, uuid, completion as Continuation<Any?>)
    }


    override fun invoke(value: Any?, completion: Any?): Any? {
        // The first argument is ignored; the block starts at label 0 with a Unit success.
        return (create(value, completion as Continuation<*>) as ScanTimeoutBlock).invokeSuspend(Result.success(Unit))
    }
}
