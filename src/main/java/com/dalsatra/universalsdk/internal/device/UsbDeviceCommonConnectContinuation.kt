/*
 * Holds resume state for UsbDeviceCommon.connectInternal. Each resume stores the value and
 * re-enters connectInternal with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.device

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class UsbDeviceCommonConnectContinuation(
    val owner: UsbDeviceCommon,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    /**
     * The device kept across suspension.
     */
    var device: UsbDeviceCommon? = null
    var result: Any? = null
    var labelFlags: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        labelFlags = labelFlags or Int.MIN_VALUE
        // owner.stateListener must be non-null, or !! throws NullPointerException before
        // connectInternal runs.
        return suspend { owner.connectInternal(owner.stateListener!!) }.startCoroutineUninterceptedOrReturn(this)
    }
}
