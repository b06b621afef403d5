/*
 * Holds the suspended state of getScanSettingsLegacy on a BluetoothDeviceTypeB, with slots for the
 * device, a BluetoothLeService, a byte buffer, a saved value and two ints that survive a
 * suspension. On resume it records the result, flags the label and restarts the legacy call.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.device

import com.dalsatra.universalsdk.internal.BluetoothLeService

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class BluetoothGetScanSettingsLegacyContinuation(
    @JvmField val owner: BluetoothDeviceTypeB,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    @JvmField
    var device: BluetoothDeviceTypeB? = null

    @JvmField
    var service: BluetoothLeService? = null

    @JvmField
    var buffer: ByteArray? = null

    @JvmField
    var savedValue: Any? = null

    @JvmField
    var firstInt: Int = 0

    @JvmField
    var secondInt: Int = 0

    @JvmField
    var label: Int = 0

    @JvmField
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit marks a resume, so a state machine checking it can reuse this object.
        this.label = this.label or Int.MIN_VALUE
        // Started without interception, so the call runs on the resuming thread.
        return owner::getScanSettingsLegacy.startCoroutineUninterceptedOrReturn(this)
    }
}
