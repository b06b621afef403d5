package com.dalsatra.universalsdk

/**
 * Implementation of a [Runnable] to execute an [IDeviceCompat.OnDeviceStateChangeListener] callback with an [Int] parameter
 * for onBatteryStateChanged().
 *
 * @param device a reference to the [DeviceCompat] whose battery state changed.
 */
internal class BatteryStateChangedRunnable(val device: DeviceCompat): Runnable {
  /**
   * A missing listener or cleared weak reference skips the callback; an unknown battery level is
   * reported as 0.
   */
  override fun run() {
    device._extStateListenerReference?.get()?.onBatteryStateChanged(device, device.batteryLevel?: 0)
  }
}
