/*
 * Turns a DeviceScanner's callback-based search for one hardware ID into a suspending call that
 * returns the found IDeviceCompat, or null.
 */
package com.dalsatra.universalsdk

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal class ScanForHardwareIdCoroutine(scanner: DeviceScanner, hardwareId: String, timeout: Long) {

  val scanner: DeviceScanner
  val hardwareId: String
  val timeout: Long

  init {
    this.scanner = scanner
    this.hardwareId = hardwareId
    this.timeout = timeout
  }

  suspend fun execute(): IDeviceCompat? {

    return suspendCancellableCoroutine { continuation ->

      val resultCallback = ScanResultCallback(continuation)
      scanner.startSearchForId(resultCallback, hardwareId, timeout)

      // If the scan never started, no result may arrive, so the coroutine resumes with null here;
      // the isActive check avoids a second resume, which would throw.
      if (scanner.state != IDeviceScanner.DeviceScannerState.SCANNING) {
        // Immediately report that device was not found.
        scanner.stop()
        if (continuation.isActive) {
          continuation.resume(null)
        }
      }
    }
  }
}
