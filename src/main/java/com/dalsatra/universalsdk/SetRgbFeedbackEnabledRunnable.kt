package com.dalsatra.universalsdk

import kotlin.jvm.internal.Ref

/**
 * Implementation of a [Runnable] to execute an [OnDeviceResultListener] callback with a
 * [CommandStatus] and a [Map] parameter for setRgbFeedbackEnabled().
 *
 * @param listener a reference to an [OnDeviceResultListener].
 * @param statusRef a reference to the [CommandStatus] parameter of the callback method.
 * @param resultsRef a reference to the results parameter of the callback method.
 */
@Suppress("UNCHECKED_CAST")
internal class SetRgbFeedbackEnabledRunnable(val listener: OnDeviceResultListener, val statusRef: Ref.ObjectRef<*>, val resultsRef: Ref.ObjectRef<*>): Runnable {
  /**
   * Results map each ScanMode to a Boolean; the unchecked cast means a wrongly typed map fails
   * only inside the listener.
   */
  override fun run() = listener.onDeviceResult(statusRef.element as CommandStatus, resultsRef.element as Map<ScanMode, Boolean>?)
}
