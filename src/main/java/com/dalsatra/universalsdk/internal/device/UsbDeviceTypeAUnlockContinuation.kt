/*
 * Holds the suspended state of unlock on a UsbDeviceTypeA, keeping the device and a byte buffer
 * across suspensions. On resume it records the result, flags the label and restarts unlock through
 * a bound reference.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.device

import java.io.ByteArrayOutputStream

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class UsbDeviceTypeAUnlockContinuation(@JvmField val owner: UsbDeviceTypeA, completion:
    Continuation<Any?>?) : ContinuationImpl(completion) {
    @JvmField
    var device: UsbDeviceTypeA? = null

    @JvmField
    var outputStream: ByteArrayOutputStream? = null

    @JvmField
    var label: Int = 0

    @JvmField
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit lets a state machine that checks it reuse this continuation.
        this.label = this.label or Int.MIN_VALUE
        return owner::unlock.startCoroutineUninterceptedOrReturn(this)
    }
}
