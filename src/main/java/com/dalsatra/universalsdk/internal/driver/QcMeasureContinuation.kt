/*
 * Resume frame for DriverQC.measureSuspend, with slots for two temperature and two calibration
 * coefficient sets and a CommandStatus beside the label and outcome. Every resume calls
 * measureSuspend again with the owner's supportedModes as read at that moment.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.driver

import com.dalsatra.universalsdk.CommandStatus
import com.dalsatra.universalsdk.internal.device.IDeviceTypeA
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

internal class QcMeasureContinuation(val owner: DriverQC, completion: Continuation<Any?>?) :
    ContinuationImpl(completion) {

    var qc: DriverQC? = null

    var temperatureA: IDeviceTypeA.TemperatureCoefficients? = null

    var temperatureB: IDeviceTypeA.TemperatureCoefficients? = null

    var calibrationA: IDeviceTypeA.CalibrationCoefficients? = null

    var calibrationB: IDeviceTypeA.CalibrationCoefficients? = null

    var status: CommandStatus? = null

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(value: Result<Any?>): Any? {
        this.result = value
        label = label or Int.MIN_VALUE
        // startCoroutineUninterceptedOrReturn returns COROUTINE_SUSPENDED or the result, and this
        // method passes either one back to ContinuationImpl.
        return suspend { owner.measureSuspend(owner.supportedModes) }.startCoroutineUninterceptedOrReturn(this)
    }
}
