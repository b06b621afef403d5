/*
 * Asks the device driver to connect and reports the outcome through DeviceCompat callbacks,
 * tracking analytics only after a successful connection.
 */
package com.dalsatra.universalsdk

import com.dalsatra.universalsdk.internal.AnalyticsUtils

internal class ConnectAction(
    private val compat: DeviceCompat
) {
    suspend operator fun invoke() {
        val connected = compat.driver?.connectSuspend(compat.internalStateListener)
        if (connected == true) {
            compat.onConnected()
            compat.analyticsTracker?.let { tracker ->
                AnalyticsUtils.trackDeviceConnectedBlocking(tracker, compat)
            }
        } else {
            // A missing driver yields null rather than false, so it also ends here.
            compat.onDisconnected(DeviceStatus.ERROR_INTERNAL)
        }
    }
}
