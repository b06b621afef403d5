/*
 * Runs the driver's LED test and posts a runnable carrying the listener and status to the compat
 * handler.
 */
package com.dalsatra.universalsdk

internal class LedTestAction(
    private val compat: DeviceCompat,
    private val listener: OnDeviceResultListener
) {
    suspend operator fun invoke() {
        // Kept when the driver is absent or gives no result.
        var status: CommandStatus = CommandStatus.ERROR_INTERNAL
        // A result hands on the driver's status.
        compat.driver?.ledTestSuspend()
            ?.let { result ->
                status = result.status
            }
        compat.handler.post(LedTestRunnable(listener, status))
    }
}
