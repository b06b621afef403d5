/*
 * Resume frame for DriverSpectroL.measureSuspend, keeping an iterator with its current ScanMode
 * and three Serializable slots beside the label and outcome. Each resume restarts measureSuspend
 * with the owner's current supportedModes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.driver

import com.dalsatra.universalsdk.ScanMode
import java.io.Serializable
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class SpectroLMeasureContinuation(
  val owner: DriverSpectroL,
  completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
  var spectro: DriverSpectroL? = null

  var value: Any? = null

  var firstSerializable: Serializable? = null

  var secondSerializable: Serializable? = null

  var thirdSerializable: Serializable? = null

  var state: Any? = null

  var iterator: Iterator<*>? = null

  var scanMode: ScanMode? = null

  var result: Any? = null

  var label: Int = 0

  override fun invokeSuspend(value: Result<Any?>): Any? {
    // Inside this method, value means the parameter, which shadows the value field, so the field
    // is left untouched.
    this.result = value
    label = label or Int.MIN_VALUE
    return suspend { owner.measureSuspend(owner.supportedModes) }.startCoroutineUninterceptedOrReturn(this)
  }
}
