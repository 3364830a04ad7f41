/*
 * Gives the library three places to run work: a background handler thread, a cached pool for IO
 * and the main looper. The background thread starts when the object first loads. post, cancel and
 * runOrPost all go to that thread; postIO and main hand work to the pool or the main looper.
 */
package com.velvovik.sdk.base

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.Executors

/**
 * The library's threads: one background handler thread for its own work, a pool for IO and the
 * main thread.
 */
object CASHandler {
    /**
     * Started in its initializer, so handler can take its looper right away, and runOrPost
     * compares against that same looper.
     */
    private val thread = HandlerThread("CAS.AI").apply { start() }

    @JvmField
    val handler = Handler(thread.looper)

    private val mainHandler = Handler(Looper.getMainLooper())

    private val io = Executors.newCachedThreadPool()

    @JvmStatic
    fun post(task: Runnable) {
        handler.post(task)
    }

    @JvmStatic
    fun post(delayMs: Int, task: Runnable) {
        handler.postDelayed(task, delayMs.toLong())
    }

    /** Cancels a task posted and not yet run. */
    @JvmStatic
    fun cancel(task: Runnable) {
        // Only removes tasks from the background queue. Tasks given to main or postIO cannot be
        // cancelled here.
        handler.removeCallbacks(task)
    }

    @JvmStatic
    fun postIO(task: Runnable) {
        io.execute(task)
    }

    @JvmStatic
    fun main(task: Runnable) {
        mainHandler.post(task)
    }

    /** Runs the task now when already on the handler thread, else posts it. */
    @JvmStatic
    fun runOrPost(task: Runnable) {
        // On the background thread the task runs at once, ahead of anything already queued.
        if (Looper.myLooper() == thread.looper) task.run() else handler.post(task)
    }

    @JvmStatic
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
}
