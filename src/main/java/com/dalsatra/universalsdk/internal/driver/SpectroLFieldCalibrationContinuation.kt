/*
 * Resume frame for DriverSpectroL.runFieldCalibrationSuspend, with slots for a shared boolean ref,
 * a device result, an iterator with its scan mode, success and retry flags, and an index and
 * count. Each resume calls runFieldCalibrationSuspend again.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.driver

import com.dalsatra.universalsdk.OnDeviceResultListener
import com.dalsatra.universalsdk.ScanMode
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class SpectroLFieldCalibrationContinuation(
  val owner: DriverSpectroL,
  completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
  var first: Any? = null

  var second: Any? = null

  var third: Any? = null

  /**
   * Ref.BooleanRef is a mutable box, so a lambda and this frame can both change and see the same
   * flag.
   */
  var changed: Ref.BooleanRef? = null

  var deviceResult: OnDeviceResultListener.DeviceResult? = null

  var iterator: Iterator<*>? = null

  var scanMode: ScanMode? = null

  var success: Boolean = false

  var retry: Boolean = false

  var index: Int = 0

  var count: Int = 0

  var result: Any? = null

  var label: Int = 0

  override fun invokeSuspend(value: Result<Any?>): Any? {
    this.result = value
    label = label or Int.MIN_VALUE
    return suspend { owner.runFieldCalibrationSuspend("") }.startCoroutineUninterceptedOrReturn(this)
  }
}
