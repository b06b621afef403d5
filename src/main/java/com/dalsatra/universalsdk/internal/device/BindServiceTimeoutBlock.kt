/*
 * Suspends a coroutine until the USB owner's serial service bind reports back. The owner's
 * connection callback is expected to resume it. On first entry it creates a cancellable
 * continuation and wraps it in a UsbStartServiceCallback stored on the owner, then calls
 * bindService with the owner's _serialServiceConnection. If that connection is null or bindService
 * returns false, it resumes itself with false, so the caller gets false without suspending. On a
 * second entry it only rethrows a failure or returns the resumed value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalsatra.universalsdk.internal.device

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.util.Log
import com.dalsatra.universalsdk.internal.SerialService
import java.lang.ref.WeakReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.coroutines.jvm.internal.probeCoroutineSuspended
import kotlin.throwOnFailure
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellableContinuationImpl
import kotlinx.coroutines.CoroutineScope

internal class BindServiceTimeoutBlock(
    val owner: UsbDeviceCommon,
    completion: Continuation<Any?>,
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * State index: 0 before the bind is started and 1 once it has been. Any other value makes
     * invokeSuspend throw.
     */
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val coroutineSuspended = COROUTINE_SUSPENDED
        var value = result.value
        when (label) {
            0 -> {
                result.throwOnFailure()
                val common: UsbDeviceCommon = owner
                label = 1
                // Wraps this block's intercepted continuation, so a later resume from the callback
                // goes through the coroutine's dispatcher and the wait can be cancelled.
                val impl = CancellableContinuationImpl(intercepted(), 1)
                impl.initCancellability()
                val cancellableContinuation: CancellableContinuation<Any?> = impl
                // Registered before bindService so that a connection callback arriving during the
                // bind finds it. The owner holds it in startServiceCallback as well as weakly.
                val callback = UsbStartServiceCallback(cancellableContinuation, common)
                owner.startServiceCallback = callback
                owner.listenerRef = WeakReference<UsbStartServiceCallback?>(callback)
                val startSerialIntent: Intent = Intent(common.context, SerialService::class.java)
                val connection: ServiceConnection? = owner._serialServiceConnection
                // bound records the outcome. With no connection object the bind is never attempted
                // and counts as failed.
                common.bound = if (connection != null) common.context.bindService(startSerialIntent, connection, Context.BIND_AUTO_CREATE) else false
                if (!common.bound) {
                    Log.e("UsbDeviceCommon", "Could not start SerialService... check that it is declared in the manifest")
                    // A CancellableContinuation throws if resumed twice, so an already cancelled
                    // or already resumed continuation is skipped.
                    if (cancellableContinuation.isActive) {
                        cancellableContinuation.resumeWith(Result.success(false))
                    }
                }
                // Returns false at once when the failure branch above resumed it; otherwise it
                // returns COROUTINE_SUSPENDED and the caller waits.
                value = impl.getResult()
                if (value === coroutineSuspended) {
                    probeCoroutineSuspended(this)
                }
                return if (value === coroutineSuspended) {
                    coroutineSuspended
                } else {
                    value
                }
            }
            // Reached when the callback resumes. throwOnFailure rethrows cancellation or an error;
            // otherwise the resumed value becomes the block's result.
            1 -> {
                result.throwOnFailure()
                return value
            }
            else -> {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
        }
    }

    public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return BindServiceTimeoutBlock(owner, completion as Continuation<Any?>)
    }

    /**
     * Builds a fresh instance for each call, so each run starts with its own label at 0.
     */
    public override operator fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? {
        return BindServiceTimeoutBlock(owner, completion).invokeSuspend(Result.success(Unit))
    }
}
