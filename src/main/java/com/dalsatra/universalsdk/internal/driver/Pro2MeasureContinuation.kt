/*
 * Resume frame for DriverPro2.measureSuspend, with slots for the A and B temperature and
 * calibration coefficients and for two counts arrays, next to the driver, label and last outcome.
 * Each resume restarts measureSuspend with this frame as its continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.driver

import com.dalsatra.universalsdk.internal.device.IDeviceTypeA
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class Pro2MeasureContinuation(
  val owner: DriverPro2,
  completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
  var pro: DriverPro2? = null

  var temperatureA: IDeviceTypeA.TemperatureCoefficients? = null

  var temperatureB: IDeviceTypeA.TemperatureCoefficients? = null

  var calibrationA: IDeviceTypeA.CalibrationCoefficients? = null

  var calibrationB: IDeviceTypeA.CalibrationCoefficients? = null

  var countsA: IntArray? = null

  var countsB: IntArray? = null

  var flag: Boolean = false

  var result: Any? = null

  var label: Int = 0

  override fun invokeSuspend(value: Result<Any?>): Any? {
    this.result = value
    label = label or Int.MIN_VALUE
    // supportedModes is read from the owner on each resume, so its current value is used rather
    // than one captured earlier.
    return suspend { owner.measureSuspend(owner.supportedModes) }.startCoroutineUninterceptedOrReturn(this)
  }
}
