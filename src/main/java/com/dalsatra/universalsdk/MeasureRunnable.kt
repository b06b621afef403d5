package com.dalsatra.universalsdk

/**
 * Implementation of a [Runnable] to execute an [OnDeviceResultListener] callback with a
 * [CommandStatus] and a [Map] parameter for measure().
 *
 * @param listener a reference to an [OnDeviceResultListener].
 * @param status the [CommandStatus] parameter of the callback method.
 * @param results the results parameter of the callback method.
 */
internal class MeasureRunnable(val listener: OnDeviceResultListener, val status: CommandStatus, val results: Map<ScanMode, IMeasurementData>?): Runnable {
  override fun run() = listener.onDeviceResult(status, results)
}
