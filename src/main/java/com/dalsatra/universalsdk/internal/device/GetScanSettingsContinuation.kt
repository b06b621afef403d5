/*
 * Stores the resume result, flags the label and restarts getScanSettings on a VirtualDeviceTypeB
 * through a bound reference, passing itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.device

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * Holds the suspended state of VirtualDeviceTypeB.getScanSettings, keeping the three settings
 * bytes across suspensions.
 */
internal class GetScanSettingsContinuation(
    @JvmField val owner: VirtualDeviceTypeB,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    /**
     * mode, fieldCalibration and temperatureCompensation all start at 0 and are not written by
     * this class.
     */
    @JvmField
    var mode: Byte = 0

    @JvmField
    var fieldCalibration: Byte = 0

    @JvmField
    var temperatureCompensation: Byte = 0

    @JvmField
    var label: Int = 0

    @JvmField
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit lets a state machine that checks it reuse this object.
        this.label = this.label or Int.MIN_VALUE
        return owner::getScanSettings.startCoroutineUninterceptedOrReturn(this)
    }
}
