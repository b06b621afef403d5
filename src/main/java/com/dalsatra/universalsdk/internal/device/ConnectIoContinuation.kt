/*
 * Invoking this in a coroutine returns whether AccessUtils.canUseDevice permits the wrapped USB
 * device, checked with that device's own context.
 */
package com.dalsatra.universalsdk.internal.device

import com.dalsatra.universalsdk.internal.AccessUtils
import kotlinx.coroutines.CoroutineScope

internal class ConnectIoContinuation (device: UsbDeviceTypeB) : suspend (CoroutineScope) -> Boolean {

    private val device: UsbDeviceTypeB

    init {
        this.device = device
    }

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return AccessUtils.canUseDevice(
            device.context,
            device
        )
    }

}
