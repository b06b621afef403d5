package com.dalsatra.universalsdk

/**
 * Implementation of a [Runnable] to execute an [OnDeviceResultListener] callback with a
 * [CommandStatus] parameter for ledTest().
 *
 * @param listener a reference to an [OnDeviceResultListener].
 * @param status the [CommandStatus] parameter of the callback method.
 */
internal class LedTestRunnable(val listener: OnDeviceResultListener, val status: CommandStatus): Runnable {
  override fun run() = listener.onDeviceResult(status)
}
