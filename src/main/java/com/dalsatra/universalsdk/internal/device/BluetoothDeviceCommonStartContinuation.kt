/*
 * Holds resume state for BluetoothDeviceCommon.readDeviceName. On resume it saves the value, marks
 * itself and re-enters readDeviceName with itself as continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.device

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class BluetoothDeviceCommonStartContinuation(
    val owner: BluetoothDeviceCommon,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var labelFlags: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        labelFlags = labelFlags or Int.MIN_VALUE
        // Returns COROUTINE_SUSPENDED if readDeviceName suspends again, else its result directly.
        return owner::readDeviceName.startCoroutineUninterceptedOrReturn(this)
    }
}
