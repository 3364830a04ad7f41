package com.velvovik.internal.content

import com.velvovik.internal.mediation.LoaderListener
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import java.lang.ref.WeakReference
import kotlin.collections.ArrayDeque

/**
 * Runs ad loads one at a time and holds loaders only weakly, so a collected loader is skipped.
 * enqueue says whether the caller may start now. If not, it moves the loader to the tail of the
 * queue. When the current loader finishes with an error, every live queued loader fails with that
 * error. Otherwise run is posted, and it starts the next live loader with that loader as its own
 * load callback.
 */
internal class WeakLoaderQueue : LoaderListener, Runnable {

    val lock = Object()
    var loaderQueue = ArrayDeque<WeakReference<AdLoader>>()

    var currentRef: WeakReference<AdLoader>? = null

    override fun run() {
        // While a current reference is set, run starts nothing, since a load is already active.
        if (currentRef != null) {
            return
        }

        var loader: AdLoader?
        synchronized(lock) {
            loader = null
            while (loaderQueue.isNotEmpty() && loader == null) {
                currentRef = loaderQueue.removeFirst()
                loader = currentRef?.get()
            }
        }

        loader?.let {
            val request = it.request
            request.setLoadCallback(it)
            request.startLoad()
        }
    }

    override fun enqueue(loader: AdLoader): Boolean {
        val exist = currentRef?.get()
        if (exist == null || exist === loader) {
            currentRef = WeakReference(loader)
            return true
        }

        synchronized(lock) {
            var i = 0
            val s = loaderQueue.size
            while (i < s) {
                val ref = loaderQueue.removeFirst()
                // The rebuild drops collected references and any earlier entry for this loader, so
                // a queue of A, a dead entry and B becomes B, A when A is enqueued.
                if (ref.get()?.let { it !== loader } == true) {
                    loaderQueue.addLast(ref)
                }
                i++
            }
            loaderQueue.addLast(WeakReference(loader))
        }
        return false
    }

    override fun onLoaderFinished(loader: AdLoader?, error: AdError?) {
        // A finish from a loader other than the live current one is ignored; a collected or
        // missing current counts as finished.
        if (currentRef?.get()?.let { loader !== it } == true) {
            return
        }

        currentRef = null
        if (loaderQueue.size == 0) return

        if (error != null) {
            val loaders: ArrayDeque<WeakReference<AdLoader>>
            synchronized(lock) {
                loaders = loaderQueue
                loaderQueue = ArrayDeque()
            }

            while (!loaders.isEmpty()) {
                loaders.removeFirst().get()?.run {
                    onAdLoadFailure(request, error)
                }
            }
            return
        }

        CASHandler.post(this)
    }

}
