/*
 * Holds the state of BluetoothDeviceTypeA.readIdentifiers between suspensions: a UUID array and
 * two ints. A resume stores the value and re-enters readIdentifiers with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.device

import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class ReadIdentifiersContinuation(
    val owner: BluetoothDeviceTypeA,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var device: BluetoothDeviceTypeA? = null
    /**
     * Restored from here after every resume.
     */
    var uuids: Array<UUID>? = null
    var index: Int = 0
    var count: Int = 0
    var result: Any? = null
    var labelFlags: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        labelFlags = labelFlags or Int.MIN_VALUE
        // Returns COROUTINE_SUSPENDED when readIdentifiers suspends again.
        return owner::readIdentifiers.startCoroutineUninterceptedOrReturn(this)
    }
}
