/*
 * Resume frame for DriverSpectroL.readDeviceParametersSuspend, with an iterator slot beside the
 * driver, label and outcome. Each resume re-enters readDeviceParametersSuspend with itself as the
 * continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.driver

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class SpectroLReadParametersContinuation(
  val owner: DriverSpectroL,
  completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
  var spectro: DriverSpectroL? = null

  var iterator: Iterator<*>? = null

  var result: Any? = null

  var label: Int = 0

  override fun invokeSuspend(value: Result<Any?>): Any? {
    this.result = value
    label = label or Int.MIN_VALUE
    // If that call returns without suspending, ContinuationImpl passes the value on to completion.
    return owner::readDeviceParametersSuspend.startCoroutineUninterceptedOrReturn(this)
  }
}
