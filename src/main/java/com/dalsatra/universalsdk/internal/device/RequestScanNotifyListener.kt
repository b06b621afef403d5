/*
 * Waits for one notification from a chosen characteristic on a type-A device's current BLE
 * service, then clears the device's characteristicListener and resumes the suspended caller with
 * the bytes as shorts.
 */
package com.dalsatra.universalsdk.internal.device

import android.bluetooth.BluetoothGattCharacteristic
import com.dalsatra.universalsdk.internal.BluetoothLeService
import com.dalsatra.universalsdk.internal.DataUtils
import kotlinx.coroutines.CancellableContinuation
import java.util.UUID
import kotlin.coroutines.resume

internal class RequestScanNotifyListener (
    private val device: BluetoothDeviceTypeA,
    private val continuation: CancellableContinuation<ShortArray>,
    private val uuid: UUID
) : BluetoothLeService.OnCharacteristicNotifyListener {

    override fun onCharacteristicNotify(
        sender: BluetoothLeService,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        // Notifications from another service instance, or after cancellation or resumption, are
        // ignored, so the continuation resumes at most once.
        if (sender != device.bleService || !continuation.isActive) return
        // Other UUIDs leave the listener waiting.
        if (characteristic.uuid == uuid) {
            device.characteristicListener = null
            continuation.resume(DataUtils.bytesToShortArray(value))
        }
    }

}
