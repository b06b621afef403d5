@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.driver

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Frame for connectSuspend on DriverPro2; holds only the driver and resume result.
 */
internal class Pro2ConnectContinuation(
  val owner: DriverPro2,
  completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
  var pro: DriverPro2? = null

  var result: Any? = null

  var label: Int = 0

  override fun invokeSuspend(value: Result<Any?>): Any? {
    this.result = value
    // Marks this frame as resumed so the suspend function reuses it
    label = label or Int.MIN_VALUE
    // Null listener is a placeholder; the resumed body works from the saved frame state.
    return owner.connectSuspend(
      newListener = null,
      continuation = this,
    )
  }
}
