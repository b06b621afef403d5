/*
 * Answers whether the owner's context may use this Type A device, as a boxed Boolean from
 * AccessUtils.canUseDevice. The block has no suspension point, so it finishes on its first run and
 * can be used as a suspend block inside a CoroutineScope.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.device

import com.dalsatra.universalsdk.internal.AccessUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.throwOnFailure
import kotlinx.coroutines.CoroutineScope

internal class ConnectWithContextBlock(
    val owner: BluetoothDeviceTypeA,
    completion: Continuation<Any?>,
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Any?>, Any?> {

    /**
     * There is a single state, so no label is kept. A failed incoming result is rethrown before
     * the check runs.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        result.throwOnFailure()
        val it: Boolean = AccessUtils.canUseDevice(owner.context, owner)
        return java.lang.Boolean.valueOf(it)
    }

    public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return ConnectWithContextBlock(owner, completion as Continuation<Any?>)
    }

    /**
     * Creates a new instance and runs it to completion immediately.
     */
    public override operator fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? {
        return ConnectWithContextBlock(owner, completion).invokeSuspend(Result.success(Unit))
    }
}
