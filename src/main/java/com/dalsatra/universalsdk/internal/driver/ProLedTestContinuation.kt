/*
 * Resume frame for DriverPro.ledTestSuspend, keeping the driver slot, the resume outcome and the
 * step label between suspension points.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.driver

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class ProLedTestContinuation(val owner: DriverPro, completion: Continuation<Any?>?) :
    ContinuationImpl(completion) {

    var pro: DriverPro? = null

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        this.result = value
        // Or-ing in Int.MIN_VALUE leaves the low bits unchanged, so label 1 becomes -2147483647.
        label = label or Int.MIN_VALUE
        // Re-enters ledTestSuspend on the current thread without an interceptor.
        return owner::ledTestSuspend.startCoroutineUninterceptedOrReturn(this)
    }
}
