/*
 * Restarts DriverSpectroL.setBooleanParameterSuspend on each resume, using the stored enabled and
 * key. The suppressions let it subclass the library-internal ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.driver

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * Frame for setBooleanParameterSuspend on DriverSpectroL; enabled and key keep the call's arguments
 * across suspension.
 */
internal class SpectroLSetBooleanParameterContinuation(
  val owner: DriverSpectroL,
  completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
  var spectro: DriverSpectroL? = null

  var enabled: Boolean = false

  var key: Short = 0

  var result: Any? = null

  var label: Int = 0

  override fun invokeSuspend(value: Result<Any?>): Any? {
    this.result = value
    // Or-ing keeps the lower bits: label 3 becomes Int.MIN_VALUE or 3, which is -2147483645.
    label = label or Int.MIN_VALUE
    // enabled and key are read at resume time, so any writes to them before then take effect.
    return suspend { owner.setBooleanParameterSuspend(enabled, key) }.startCoroutineUninterceptedOrReturn(this)
  }
}
