/*
 * Resume frame for DriverPro.measureSuspend, holding one calibration set, a counts array and a
 * flag alongside the label and last outcome. Every resume restarts measureSuspend with the owner's
 * current supportedModes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.driver

import com.dalsatra.universalsdk.internal.device.IDeviceTypeA
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class ProMeasureContinuation(
  val owner: DriverPro,
  completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
  var pro: DriverPro? = null

  var calibration: IDeviceTypeA.CalibrationCoefficients? = null

  var counts: IntArray? = null

  var flag: Boolean = false

  var result: Any? = null

  var label: Int = 0

  override fun invokeSuspend(value: Result<Any?>): Any? {
    // The Result is stored still wrapped, and nothing here unwraps it or rethrows a failure.
    this.result = value
    label = label or Int.MIN_VALUE
    return suspend { owner.measureSuspend(owner.supportedModes) }.startCoroutineUninterceptedOrReturn(this)
  }
}
