/*
 * Resume frame for DriverPro.connectSuspend. On each resume it keeps the Result in result, sets
 * the label's sign bit and calls connectSuspend again with itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.driver

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener

internal class ProConnectContinuation(
  val owner: DriverPro,
  completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
  var pro: DriverPro? = null

  var result: Any? = null

  var label: Int = 0

  override fun invokeSuspend(value: Result<Any?>): Any? {
    this.result = value
    label = label or Int.MIN_VALUE
    // A new listener that does nothing is built on every resume, so connection state changes
    // during this call go nowhere.
    return suspend { owner.connectSuspend(object : OnInternalStateChangeListener {
      override fun onConnectionStateChanged(sender: Any, newState: DeviceState, status: DeviceStatus) {}
    }) }.startCoroutineUninterceptedOrReturn(this)
  }
}
