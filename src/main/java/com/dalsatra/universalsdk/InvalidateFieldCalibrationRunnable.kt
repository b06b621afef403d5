package com.dalsatra.universalsdk

import kotlin.jvm.internal.Ref

/**
 * Implementation of a [Runnable] to execute an [OnDeviceResultListener] callback with a
 * [CommandStatus] parameter for invalidateFieldCalibration().
 *
 * @param listener a reference to an [OnDeviceResultListener].
 * @param statusRef a reference to the [CommandStatus] parameter of the callback method.
 */
internal class InvalidateFieldCalibrationRunnable(val listener: OnDeviceResultListener, val statusRef: Ref.ObjectRef<*>): Runnable {
  /**
   * The cast fails with ClassCastException if element is null or not a CommandStatus when run.
   */
  override fun run() = listener.onDeviceResult(statusRef.element as CommandStatus)
}
