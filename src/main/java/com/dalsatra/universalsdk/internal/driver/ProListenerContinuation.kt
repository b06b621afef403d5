@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.driver

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Frame for runConnect on DriverPro; only the driver and the resume result need to survive
 * suspension.
 */
internal class ProListenerContinuation(
  val owner: DriverPro,
  completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
  var pro: DriverPro? = null

  var result: Any? = null

  var label: Int = 0

  override fun invokeSuspend(value: Result<Any?>): Any? {
    this.result = value
    // Marks this frame as resumed so the suspend function reuses it
    label = label or Int.MIN_VALUE
    // The null listener is a placeholder; the resumed body works from the saved frame state.
    return owner.runConnect(
      newListener = null,
      continuation = this,
    )
  }
}
