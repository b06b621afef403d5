/*
 * Keeps the state of BluetoothDeviceTypeA.requestScan between suspensions and re-enters
 * requestScan with itself each time it is resumed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.device

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class BluetoothDeviceTypeARequestScanContinuation(
    val owner: BluetoothDeviceTypeA,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    /**
     * The device kept across a suspension.
     */
    var device: BluetoothDeviceTypeA? = null
    var result: Any? = null
    var labelFlags: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        labelFlags = labelFlags or Int.MIN_VALUE
        // Returns COROUTINE_SUSPENDED when requestScan suspends again.
        return owner::requestScan.startCoroutineUninterceptedOrReturn(this)
    }
}
