/*
 * Wraps the access check for a UsbDeviceTypeA as a two-argument suspend lambda with no suspension
 * point; running it returns whatever AccessUtils.canUseDevice reports for the owner and its
 * context.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.device

import com.dalsatra.universalsdk.internal.AccessUtils

import kotlin.Result
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class ConnectWithContextLambda(@JvmField val owner: UsbDeviceTypeA, completion: Continuation<Any?>?) :
    SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * Checks whether the device can be used with its context.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failed start result is rethrown, so the access check runs only on success.
        result.getOrThrow()
        return AccessUtils.canUseDevice(owner.context, owner)
    }

    public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit?> {
        return ConnectWithContextLambda(owner, completion as Continuation<Any?>)
    }

    /**
     * Ignores the first argument and runs a fresh instance with a Unit success, so calls share no
     * state.
     */
    override fun invoke(value: Any?, completion: Any?): Any? {
        return ConnectWithContextLambda(owner, completion as Continuation<Any?>).invokeSuspend(Result.success(Unit))
    }
}
