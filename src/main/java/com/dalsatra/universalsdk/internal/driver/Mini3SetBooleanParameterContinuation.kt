/*
 * Holds the suspension state of DriverMini3.setBooleanParameterSuspend and restarts that call on
 * each resume. The suppressions let the class extend ContinuationImpl, which the Kotlin standard
 * library marks internal.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.driver

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * Frame for setBooleanParameterSuspend on DriverMini3; flag and key hold the call's arguments so
 * they survive suspension.
 */
internal class Mini3SetBooleanParameterContinuation(val owner: DriverMini3, completion: Continuation<Any?>?) :
    ContinuationImpl(completion) {

    var mini: DriverMini3? = null

    var flag: Boolean = false

    var key: Short = 0

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        this.result = value
        // Only the sign bit is set, so the step index in the low bits is kept: label 2 becomes
        // -2147483646.
        label = label or Int.MIN_VALUE
        return suspend { owner.setBooleanParameterSuspend(flag, key) }.startCoroutineUninterceptedOrReturn(this)
    }

}
