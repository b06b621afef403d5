/*
 * Turns the scanner's listener callbacks into a single coroutine result: the first device found
 * resumes it with that device, and a failure resumes it with null.
 */
package com.dalsatra.universalsdk

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ScanResultCallback(
    private val continuation: CancellableContinuation<IDeviceCompat?>
) : IDeviceScanner.OnDeviceFoundListener{
    override fun onScanResult(sender: IDeviceScanner, device: IDeviceCompat) {
        // Only the first callback resumes; a second resume would throw.
        if (continuation.isActive)
            continuation.resume(device)
    }

    override fun onScanFailed(sender: IDeviceScanner, errorCode: Int) {
        super.onScanFailed(sender, errorCode)
        if (continuation.isActive)
            continuation.resume(null)
    }
}
