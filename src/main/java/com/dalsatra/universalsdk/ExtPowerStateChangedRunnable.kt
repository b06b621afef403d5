package com.dalsatra.universalsdk

/**
 * Implementation of a [Runnable] to execute an [IDeviceCompat.OnDeviceStateChangeListener] callback with a [Boolean] parameter.
 *
 * @param device a reference to the [IDeviceCompat] whose external power state has changed.
 * @param extPowerOn external power state
 */
internal class ExtPowerStateChangedRunnable(val device: DeviceCompat, val extPowerOn: Boolean): Runnable {
  /**
   * Silently does nothing when the listener reference is absent or already collected.
   */
  override fun run() = device._extStateListenerReference?.get()?.onExtPowerStateChanged(device, extPowerOn)?: Unit
}
