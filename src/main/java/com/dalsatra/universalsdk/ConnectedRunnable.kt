package com.dalsatra.universalsdk

/**
 * Implementation of a [Runnable] to execute an [IDeviceCompat.OnDeviceStateChangeListener] callback.
 *
 * @param device a reference to the [IDeviceCompat] whose connection has been established.
 */
internal class ConnectedRunnable(val device: DeviceCompat): Runnable {
  /**
   * No-op when no listener is registered or its reference has been cleared.
   */
  override fun run() = device._extStateListenerReference?.get()?.onConnected(device)?: Unit
}
