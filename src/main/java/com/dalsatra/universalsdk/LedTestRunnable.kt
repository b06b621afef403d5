package com.dalsatra.universalsdk

import kotlin.jvm.internal.Ref

/**
 * Implementation of a [Runnable] to execute an [OnDeviceResultListener] callback with a
 * [CommandStatus] parameter for ledTest().
 *
 * @param listener a reference to an [OnDeviceResultListener].
 * @param statusRef a reference to the [CommandStatus] parameter of the callback method.
 */
internal class LedTestRunnable(val listener: OnDeviceResultListener, val statusRef: Ref.ObjectRef<*>): Runnable {
  /**
   * Reads element only when run, so the status set after posting is what the listener sees.
   */
  override fun run() = listener.onDeviceResult(statusRef.element as CommandStatus)
}
