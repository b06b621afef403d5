/*
 * Keeps the device and an output stream of UsbDeviceTypeB.unlock alive across suspension. Each
 * resume re-enters unlock with this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.device

import java.io.ByteArrayOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class UsbDeviceTypeBUnlockContinuation(
    val owner: UsbDeviceTypeB,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var device: UsbDeviceTypeB? = null
    /**
     * Held between resumes so written bytes carry over.
     */
    var output: ByteArrayOutputStream? = null
    var result: Any? = null
    var labelFlags: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        labelFlags = labelFlags or Int.MIN_VALUE
        // Returns COROUTINE_SUSPENDED or unlock's finished result.
        return owner::unlock.startCoroutineUninterceptedOrReturn(this)
    }
}
