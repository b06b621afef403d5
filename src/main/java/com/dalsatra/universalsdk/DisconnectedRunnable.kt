package com.dalsatra.universalsdk

import kotlinx.coroutines.cancel

/**
 * Implementation of a [Runnable] to execute an [IDeviceCompat.OnDeviceStateChangeListener] callback with a [DeviceStatus] parameter.
 *
 * @param device a reference to the [IDeviceCompat] that has been disconnected.
 * @param status a reference to the [DeviceStatus] parameter of the callback method.
 */
internal class DisconnectedRunnable(val device: DeviceCompat, val status: DeviceStatus): Runnable {
  /**
   * The listener is notified before its reference is cleared, so it receives exactly one
   * disconnect callback.
   */
  override fun run() {
    device._extStateListenerReference?.get()?.onDisconnected(device, status)
    device._extStateListenerReference?.clear()
    
    // Cancelling last stops remaining device coroutines only after the listener has been told.
    device.coroutineScope?.cancel()
  }
}
