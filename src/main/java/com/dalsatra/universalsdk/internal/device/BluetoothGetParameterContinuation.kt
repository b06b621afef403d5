/*
 * Holds the suspended state of getParameter on a BluetoothDeviceTypeB, with slots for the device,
 * a saved value and a byte buffer that must outlive a suspension. On resume it stores the result,
 * flags the label and calls getParameter with DeviceParameter(0).
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.device

import java.io.ByteArrayOutputStream

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class BluetoothGetParameterContinuation(
    @JvmField val owner: BluetoothDeviceTypeB,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    @JvmField
    var device: BluetoothDeviceTypeB? = null

    @JvmField
    var savedValue: Any? = null

    @JvmField
    var outputStream: ByteArrayOutputStream? = null

    @JvmField
    var label: Int = 0

    @JvmField
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit marks this object as being resumed.
        this.label = this.label or Int.MIN_VALUE
        // Runs getParameter on the current thread and returns its value or COROUTINE_SUSPENDED to
        // whoever resumed this continuation.
        return suspend { owner.getParameter(IDeviceTypeB.DeviceParameter(0)) }.startCoroutineUninterceptedOrReturn(this)
    }
}
