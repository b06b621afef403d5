/*
 * Holds resume state for VirtualDeviceTypeA.connect. Each resume stores the value and calls
 * connect again with this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.device

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class VirtualDeviceTypeAConnectContinuation(
    val owner: VirtualDeviceTypeA,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    /**
     * The device kept across suspension.
     */
    var device: VirtualDeviceTypeA? = null
    var result: Any? = null
    var labelFlags: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        labelFlags = labelFlags or Int.MIN_VALUE
        // owner.stateListener must be non-null, or !! throws NullPointerException before connect
        // is reached.
        return suspend { owner.connect(owner.stateListener!!) }.startCoroutineUninterceptedOrReturn(this)
    }
}
