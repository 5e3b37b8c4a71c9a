/*
 * Wraps a main-thread coroutine scope backed by a supervisor job, so one failing child does not
 * cancel its siblings. Lifecycle binding cancels the whole scope once a chosen event, ON_DESTROY
 * by default, arrives; close() does the same by hand. Each launch calls onStart, then the block,
 * then onFinish in finally, routing errors to onError when one is given.
 */
package com.vallerex.extentions

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class RxLifeScope() : Closeable {
    /**
     * Main.immediate is only the scope default; every launch here passes Dispatchers.Main unless a
     * caller overrides context.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * 协程在指定事件时自动关闭
     */
    constructor(
        owner: LifecycleOwner,
        lifeEvent: Lifecycle.Event = Lifecycle.Event.ON_DESTROY
    ) : this(owner.lifecycle, lifeEvent)

    constructor(
        lifecycle: Lifecycle,
        lifeEvent: Lifecycle.Event = Lifecycle.Event.ON_DESTROY
    ) : this() {
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (lifeEvent == event) {
                    this@RxLifeScope.close()
                    // Removing the observer after closing drops the lifecycle's reference to this
                    // object and ignores any later matching event.
                    lifecycle.removeObserver(this)
                }
            }

        })
    }

    /**
     * A cancelled scope stays cancelled, so jobs launched after close() start out cancelled.
     */
    override fun close() {
        scope.cancel()
    }

    fun launch(
        block: suspend CoroutineScope.() -> Unit
    ): Job =
        launch(
            block,
            context = Dispatchers.Main
        )

    fun launch(
        block: suspend CoroutineScope.() -> Unit,
        onError: ((Throwable) -> Unit)? = null,
        onStart: (() -> Unit)? = null,
        onFinish: (() -> Unit)? = null,
        context: CoroutineContext = Dispatchers.Main,
        start: CoroutineStart = CoroutineStart.DEFAULT
    ): Job = scope.launch(context, start) {
        try {
            onStart?.invoke()
            block()
        } catch (e: Throwable) {
            // Catching Throwable also hands CancellationException from close() to onError. Without
            // onError, the exception propagates to the scope, and onFinish still runs.
            if (onError != null) onError(e) else throw e
        } finally {
            onFinish?.invoke()
        }
    }

}
