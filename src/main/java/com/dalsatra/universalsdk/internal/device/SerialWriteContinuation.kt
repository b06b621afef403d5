@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.device

import com.dalsatra.universalsdk.internal.SerialService
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * Keeps the SerialService reference and the return size of serialWriteWithResponse across
 * suspension. These are read back after re-entry, together with the resumed result.
 */
internal class SerialWriteContinuation(
    val owner: UsbDeviceCommon,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var device: UsbDeviceCommon? = null
    var service: SerialService? = null
    var returnSize: Int = 0
    var result: Any? = null
    var labelFlags: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        labelFlags = labelFlags or Int.MIN_VALUE
        return suspend { owner.serialWriteWithResponse(ByteArray(0), 0) }.startCoroutineUninterceptedOrReturn(this)
    }
}
