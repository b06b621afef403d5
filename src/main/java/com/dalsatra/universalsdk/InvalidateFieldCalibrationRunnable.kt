package com.dalsatra.universalsdk

/**
 * Implementation of a [Runnable] to execute an [OnDeviceResultListener] callback with a
 * [CommandStatus] parameter for invalidateFieldCalibration().
 *
 * @param listener a reference to an [OnDeviceResultListener].
 * @param status the [CommandStatus] parameter of the callback method.
 */
internal class InvalidateFieldCalibrationRunnable(val listener: OnDeviceResultListener, val status: CommandStatus): Runnable {
  override fun run() = listener.onDeviceResult(status)
}
