/*
 * Wraps one format's load request and picks the casId's main adapter when load is called. If that
 * adapter is initialized, the loader joins the format's queue through its LoaderListener.
 * Otherwise it marks restartAfterInit and starts the load anyway. Results go to the caller's
 * callback first, and then the listener is told the loader finished.
 */
package com.velvovik.internal.content

import android.content.Context
import com.cleversolutions.ads.AdError
import com.velvovik.internal.mediation.LoaderListener
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.MediationDefaults
import com.velvovik.internal.services.ServiceManager
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat

/**
 * Loads the ads of one format of one casId through its main adapter, one load at a time with the
 * other loaders of the format, and hands each result to [callback]. A caller starts a load with
 * `AdLoader(format, casId, callback).load(context)`.
 */
class AdLoader(
    format: AdFormat,
    casId: String,
    private val callback: MediationAdLoadCallback
) : MediationAdLoadCallback {

    val request: AdLoadRequest = MediationDefaults.createContent(format, casId)
    /**
     * True while the load began before the main adapter was initialized; attachMainAdapter clears
     * it.
     */
    var restartAfterInit = false
    private var listener: LoaderListener? = null

    override fun getLogTag(): String = callback.logTag

    /** Loads at once, or after the loads queued before; before the main init, once it ends. */
    fun load(context: Context?) {
        val adapter = ServiceManager.getAdapter(context, request.casId)
        // The request always starts on the main source, whatever info it held before.
        request.info = MediationDefaults.mainSource
        request.adapter = adapter
        if (adapter.isInitialized()) {
            attachMainAdapter(adapter)
            // A false answer from enqueue means the loader was queued and the load is not started
            // here. A true answer, or no listener, starts it now.
            if (listener?.enqueue(this) == false) return
        } else {
            restartAfterInit = true
        }
        // The callback is set before startLoad so results from the load reach this loader.
        request.setLoadCallback(this)
        request.startLoad()
    }

    internal fun attachMainAdapter(adapter: MainAdAdapter) {
        restartAfterInit = false
        request.adapter = adapter
        listener = adapter.getLoaderListener(request.format)
    }

    override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {
        callback.onAdLoadBegin(request, loader)
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        callback.onAdLoadSuccess(request, ad)
        // The caller is told first. A null error tells the listener the load succeeded.
        listener?.onLoaderFinished(this, null)
    }

    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        callback.onAdLoadFailure(request, error)
        listener?.onLoaderFinished(this, error)
    }
}
