@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.driver

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Frame for connectSuspend on DriverSpectro2; values, index and count keep a loop over a
 * ShortArray going across suspension.
 */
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
    // Marks this frame as resumed so the suspend function reuses it
    label = label or Int.MIN_VALUE
    // Null listener is a placeholder; the loop resumes from the saved index.
    return owner.connectSuspend(
      newListener = null,
      continuation = this,
    )
  }
}
