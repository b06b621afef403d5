/*
 * Resumes a pending bind wait with true when the device's own service connection forwards
 * onServiceConnected here through its weak reference.
 */
package com.dalsatra.universalsdk.internal.device

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class BindServiceConnection (
    private val continuation: CancellableContinuation<Boolean>,
    private val device: BluetoothDeviceCommon
) : ServiceConnection {

    override fun onServiceConnected(componentName: ComponentName?, binder: IBinder?) {
        // The check keeps a wait that already timed out or resumed from being resumed again;
        // clearing the reference stops later forwards.
        if (continuation.isActive) {
            continuation.resume(true)
            device.serviceConnectionRef?.clear()
        }
    }

    override fun onServiceDisconnected(componentName: ComponentName?) {
    }

}
