/*
 * Carries the progress of UsbDeviceTypeB.setParameterBatch across suspension: a pending result, an
 * output stream and a parameter byte. Each resume re-enters setParameterBatch with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.device

import java.io.ByteArrayOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class UsbDeviceTypeBSetParameterBatchContinuation(
    val owner: UsbDeviceTypeB,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var device: UsbDeviceTypeB? = null
    /**
     * Held across each suspension for the resumed call to read.
     */
    var pendingResult: Any? = null
    var output: ByteArrayOutputStream? = null
    var parameter: Byte = 0
    var result: Any? = null
    /**
     * Only the sign bit is set on resume; lower bits are kept.
     */
    var labelFlags: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        labelFlags = labelFlags or Int.MIN_VALUE
        // Returns COROUTINE_SUSPENDED when setParameterBatch suspends again.
        return suspend { owner.setParameterBatch(IDeviceTypeB.DeviceParameter(0), 0) }.startCoroutineUninterceptedOrReturn(this)
    }
}
