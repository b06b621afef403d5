/*
 * Resume frame for DriverSpectro2.connectSuspend, with a ShortArray slot plus index and count
 * beside the label and outcome. Each resume stores the Result, sets the label's sign bit and calls
 * connectSuspend again with this frame.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.driver

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import com.dalsatra.universalsdk.DeviceState
import com.dalsatra.universalsdk.DeviceStatus
import com.dalsatra.universalsdk.internal.OnInternalStateChangeListener

internal class Spectro2ConnectContinuation(
  val owner: DriverSpectro2,
  completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

  var spectro: DriverSpectro2? = null

  var values: ShortArray? = null

  var index: Int = 0

  var count: Int = 0

  var result: Any? = null

  var label: Int = 0

  override fun invokeSuspend(value: Result<Any?>): Any? {
    result = value
    label = label or Int.MIN_VALUE
    return suspend { owner.connectSuspend(object : OnInternalStateChangeListener {
      // The listener's callback is empty, so state changes raised during this call are dropped.
      override fun onConnectionStateChanged(sender: Any, newState: DeviceState, status: DeviceStatus) {}
    }) }.startCoroutineUninterceptedOrReturn(this)
  }
}
