@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.driver

import com.dalsatra.universalsdk.internal.device.IDeviceTypeB
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Frame for playScanFeedbackSuspend; feedbackEvent and the two flags carry the call's inputs
 * across suspension.
 */
internal class SpectroLFeedbackContinuation(
  val owner: DriverSpectroL,
  completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
  var spectro: DriverSpectroL? = null

  var feedbackEvent: IDeviceTypeB.DeviceTypeBFeedbackEvent? = null

  var firstFlag: Boolean = false

  var secondFlag: Boolean = false

  var result: Any? = null

  var label: Int = 0

  override fun invokeSuspend(value: Result<Any?>): Any? {
    this.result = value
    // Marks this frame as resumed so the suspend function reuses it
    label = label or Int.MIN_VALUE
    // All arguments here are dummies; the resumed body takes the event and options saved in this
    // frame.
    return owner.playScanFeedbackSuspend(
      feedbackEvent = null,
      playSound = false,
      playRepeatSound = false,
      playVibration = false,
      continuation = this,
    )
  }
}
