/*
 * Resume frame for DriverQC.scanRawWithLedGroups, holding two IntArray slots along with the label
 * and outcome. Each resume re-enters scanRawWithLedGroups with itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.driver

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class QcScanRawContinuation(val owner: DriverQC, completion: Continuation<Any?>?) :
    ContinuationImpl(completion) {

    var qc: DriverQC? = null

    var valuesA: IntArray? = null

    var valuesB: IntArray? = null

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        this.result = value
        label = label or Int.MIN_VALUE
        // Runs on the resuming thread without going through a dispatcher.
        return owner::scanRawWithLedGroups.startCoroutineUninterceptedOrReturn(this)
    }
}
