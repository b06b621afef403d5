package com.dalsatra.universalsdk

import kotlin.jvm.internal.Ref

/**
 * Implementation of a [Runnable] to execute an [OnDeviceResultListener] callback with a
 * [CommandStatus] and a [Map] parameter for runFieldCalibration().
 *
 * @param listener a reference to an [OnDeviceResultListener].
 * @param statusRef a reference to the [CommandStatus] parameter of the callback method.
 * @param resultsRef a reference to the results parameter of the callback method.
 */
@Suppress("UNCHECKED_CAST")
internal class RunFieldCalibrationRunnable(val listener: OnDeviceResultListener, val statusRef: Ref.ObjectRef<*>, val resultsRef: Ref.ObjectRef<*>): Runnable {
  /**
   * Element is read at run time; a null results map is passed through, and an element that is not
   * a CommandStatus throws.
   */
  override fun run() = listener.onDeviceResult(statusRef.element as CommandStatus, resultsRef.element as Map<ScanMode, ReferenceWhite>?)
}
