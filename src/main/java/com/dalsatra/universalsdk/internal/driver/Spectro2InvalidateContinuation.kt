/*
 * Resume frame for DriverSpectro2.invalidateFieldCalibrationSuspend. Each resume stores the
 * outcome, marks label and re-enters that function.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.driver

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class Spectro2InvalidateContinuation(
  val owner: DriverSpectro2,
  completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
  var first: Any? = null

  var result: Any? = null

  var label: Int = 0

  override fun invokeSuspend(result: Result<Any?>): Any? {
    // The parameter shadows the field, so this. is needed to write the field rather than refer to
    // the parameter.
    this.result = result
    label = label or Int.MIN_VALUE
    return owner::invalidateFieldCalibrationSuspend.startCoroutineUninterceptedOrReturn(this)
  }
}
