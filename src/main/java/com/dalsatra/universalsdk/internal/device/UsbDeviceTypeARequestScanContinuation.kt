/*
 * Holds the suspended state of requestScan on a UsbDeviceTypeA, with two untyped value slots that
 * survive a suspension. On resume it stores the result, flags the label and restarts requestScan
 * through a bound reference.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.device

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class UsbDeviceTypeARequestScanContinuation(
    @JvmField val owner: UsbDeviceTypeA,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    @JvmField
    var firstValue: Any? = null

    @JvmField
    var secondValue: Any? = null

    @JvmField
    var label: Int = 0

    @JvmField
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit marks this object as being resumed.
        this.label = this.label or Int.MIN_VALUE
        return owner::requestScan.startCoroutineUninterceptedOrReturn(this)
    }
}
