/*
 * Preserves the state of BluetoothDeviceTypeB.setParameterBatch across suspension, including a
 * pending result, an output stream and a parameter byte. Each resume re-enters setParameterBatch
 * with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.device

import java.io.ByteArrayOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class BluetoothDeviceTypeBParameterBatchContinuation(
    val owner: BluetoothDeviceTypeB,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var device: BluetoothDeviceTypeB? = null
    /**
     * Held between resumes so the resumed call can pick them up.
     */
    var pendingResult: Any? = null
    var output: ByteArrayOutputStream? = null
    var parameter: Byte = 0
    var result: Any? = null
    /**
     * Only the sign bit is set on resume; the lower bits keep their value.
     */
    var labelFlags: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        labelFlags = labelFlags or Int.MIN_VALUE
        // Runs the call as an unintercepted coroutine, so a non-suspending finish returns its
        // value at once.
        return suspend { owner.setParameterBatch(IDeviceTypeB.DeviceParameter(0), 0) }.startCoroutineUninterceptedOrReturn(this)
    }
}
