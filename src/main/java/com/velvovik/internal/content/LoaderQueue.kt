package com.velvovik.internal.content

import com.velvovik.internal.mediation.LoaderListener
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import kotlin.collections.ArrayDeque

/**
 * Runs one loader at a time. Others wait in FIFO order, and deque swaps are done under lock.
 */
internal class LoaderQueue : LoaderListener, Runnable {

    val lock = Object()
    var loaderQueue = ArrayDeque<AdLoader>()

    var currentLoader: AdLoader? = null

    override fun run() {
        synchronized(lock) {
            currentLoader = null
            while (loaderQueue.isNotEmpty() && currentLoader == null) {
                currentLoader = loaderQueue.removeFirst()
            }
        }

        currentLoader?.let {
            val request = it.request
            request.setLoadCallback(it)
            request.startLoad()
        }
    }

    /**
     * Returns true when the caller may start now: the queue is idle or this loader is already
     * current. Otherwise it queues the loader once. The check and the queueing share the lock
     * with the finishing loader, so a loader is never queued after the queue was seen empty.
     */
    override fun enqueue(loader: AdLoader): Boolean {
        synchronized(lock) {
            val exist = currentLoader
            if (exist == null || exist === loader) {
                currentLoader = loader
                return true
            }

            if (!loaderQueue.contains(loader)) {
                loaderQueue.addLast(loader)
            }
        }
        return false
    }

    override fun onLoaderFinished(loader: AdLoader?, error: AdError?) {
        if (loader !== currentLoader) {
            return
        }
        // currentLoader stays set until the posted run executes, so loaders enqueued meanwhile are
        // queued.
        synchronized(lock) {
            if (loaderQueue.isEmpty()) {
                currentLoader = null
                return
            }
        }

        // On error every queued loader fails with the same error. The deque is swapped under lock
        // so callbacks run outside it.
        if (error != null) {
            val loaders: ArrayDeque<AdLoader>
            synchronized(lock) {
                loaders = loaderQueue
                loaderQueue = ArrayDeque()
                currentLoader = null
            }

            while (!loaders.isEmpty()) {
                loaders.removeFirst().run {
                    onAdLoadFailure(request, error)
                }
            }
            return
        }

        CASHandler.post(this)
    }

}
