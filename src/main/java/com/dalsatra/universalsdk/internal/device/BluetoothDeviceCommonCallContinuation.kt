@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.device

import com.dalsatra.universalsdk.DeviceType
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * Keeps the locals of BluetoothDeviceCommon.connect alive across its suspension points.
 * Re-entry passes this object, so the resumed call reads its progress from these fields.
 */
internal class BluetoothDeviceCommonCallContinuation(
    val owner: BluetoothDeviceCommon,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var device: BluetoothDeviceCommon? = null
    var companion: DeviceType.Companion? = null
    var state: Int = 0
    var result: Any? = null
    var labelFlags: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        labelFlags = labelFlags or Int.MIN_VALUE
        return suspend { owner.connect(owner.stateListener!!) }.startCoroutineUninterceptedOrReturn(this)
    }
}
