/*
 * Carries BluetoothDeviceTypeA.connect across suspension points: the device and an iterator
 * survive between resumes. Each resume re-enters connect with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.device

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class BluetoothDeviceTypeAConnectContinuation(
    val owner: BluetoothDeviceTypeA,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    /**
     * Saved across suspension so the resumed call can read them back instead of recomputing them.
     */
    var device: BluetoothDeviceTypeA? = null
    var iterator: Iterator<*>? = null
    var result: Any? = null
    var labelFlags: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        labelFlags = labelFlags or Int.MIN_VALUE
        // owner.stateListener must be non-null here, or !! throws NullPointerException before
        // connect is reached.
        return suspend { owner.connect(owner.stateListener!!) }.startCoroutineUninterceptedOrReturn(this)
    }
}
