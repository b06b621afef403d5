/*
 * Resume frame for DriverSpectroL.playScanFeedbackSuspend, holding a feedback event and the RGB
 * and haptic switches. Each resume replays the feedback with those switches.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.driver

import com.dalsatra.universalsdk.internal.device.IDeviceTypeB
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import com.dalsatra.universalsdk.CommandStatus

internal class SpectroLFeedbackContinuation(
  val owner: DriverSpectroL,
  completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
  var spectro: DriverSpectroL? = null

  var feedbackEvent: IDeviceTypeB.DeviceTypeBFeedbackEvent? = null

  var rgbEnabled: Boolean = false

  var hapticEnabled: Boolean = false

  var result: Any? = null

  var label: Int = 0

  override fun invokeSuspend(value: Result<Any?>): Any? {
    this.result = value
    label = label or Int.MIN_VALUE
    return suspend {
      // The status is always CommandStatus.SUCCESS here, and fieldCalibrationEnabled is read from
      // the owner at resume time instead of being stored in the frame.
      owner.playScanFeedbackSuspend(CommandStatus.SUCCESS, rgbEnabled, hapticEnabled, owner.fieldCalibrationEnabled)
    }.startCoroutineUninterceptedOrReturn(this)
  }
}
