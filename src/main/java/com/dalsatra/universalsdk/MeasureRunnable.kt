package com.dalsatra.universalsdk

import kotlin.jvm.internal.Ref

/**
 * Implementation of a [Runnable] to execute an [OnDeviceResultListener] callback with a
 * [CommandStatus] and a [Map] parameter for measure().
 *
 * @param listener a reference to an [OnDeviceResultListener].
 * @param statusRef a reference to the [CommandStatus] parameter of the callback method.
 * @param resultsRef a reference to the results parameter of the callback method.
 */
@Suppress("UNCHECKED_CAST")
internal class MeasureRunnable(val listener: OnDeviceResultListener, val statusRef: Ref.ObjectRef<*>, val resultsRef: Ref.ObjectRef<*>): Runnable {
  /**
   * Results may be null; the cast is unchecked, so a wrongly typed map fails only when the
   * listener uses it.
   */
  override fun run() = listener.onDeviceResult(statusRef.element as CommandStatus, resultsRef.element as Map<ScanMode, ReferenceWhite>?)
}
