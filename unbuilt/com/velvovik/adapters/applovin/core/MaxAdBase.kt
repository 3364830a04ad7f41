/*
 * Base for MAX ad units that take AppLovin load, display, revenue and expiration callbacks and
 * report them to the CAS callback. A load request is kept from loadAd until MAX answers. Whichever
 * of the load callbacks fires first clears it and attaches the MAX waterfall to it. Failures that
 * arrive while no request is pending are treated as show failures.
 */
package com.velvovik.adapters.applovin.core

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdExpirationListener
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.velvovik.adapters.applovin.setLastError
import com.velvovik.adapters.applovin.setRequest
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError

/**
 * Passes 5 and the MAX unit id to the CAS base class.
 */
internal abstract class MaxAdBase(private val maxUnitId: String)
    : MediationAdBase(5, maxUnitId), MediationAdLoaderWork,
    MaxAdListener, MaxAdRevenueListener, MaxAdExpirationListener {

    /**
     * Non-null only between loadAd and the first load result. It decides whether a MAX failure is
     * a load failure or a show failure.
     */
    var request: MediationAdUnitRequest? = null
        private set

    /**
     * Updated by each onAdLoaded. Revenue callbacks use it to build their revenue data.
     */
    private var loadedAd: MediationAd? = null

    fun getMaxUnitId(): String = maxUnitId

    /**
     * Clears the callback and the request, so MAX events that arrive after destroy are not passed
     * on.
     */
    override fun destroy() {
        super.destroy()
        callback = null
        loadedAd = null
        request = null
    }

    /**
     * Only records the request. This class does not start the actual MAX load.
     */
    override fun loadAd(request: MediationAdUnitRequest) {
        this.request = request
    }

    final override fun onAdClicked(ad: MaxAd) {
        callback?.onAdClicked(this)
    }

    final override fun onAdDisplayed(ad: MaxAd) {
    }

    final override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        handleError(error)
    }

    final override fun onAdHidden(ad: MaxAd) {
        callback?.onAdDismissed(this)
    }

    override fun onExpiredAdReloaded(oldAd: MaxAd, newAd: MaxAd) {
    }

    /**
     * When a load is pending, the error and waterfall go to that request and the method returns
     * without reporting a show failure. Only a failure with no pending request reaches
     * handleError.
     */
    final override fun onAdLoadFailed(id: String, error: MaxError) {
        request?.let {
            it.setLastError(error)
            error.waterfall?.setRequest(it)
            request = null
            return
        }
        handleError(error)
    }

    /**
     * The MediationAd is created before revenue processing so the revenue is linked to it. The
     * request is cleared before the waterfall is handed over.
     */
    override fun onAdLoaded(ad: MaxAd) {
        loadedAd = MaxNetworkFactory.createMediationAd(ad.adUnitId, ad)
        MaxNetworkFactory.processRevenue(this, ad, loadedAd)
        request?.let {
            request = null
            ad.waterfall?.setRequest(it)
        }
    }

    /**
     * Each paid revenue event also counts as one impression for the CAS callback.
     */
    final override fun onAdRevenuePaid(ad: MaxAd) {
        MaxNetworkFactory.processRevenue(this, ad, loadedAd)
        callback?.onAdImpression(this)
    }

    // Maps MAX error codes to CAS error codes
    private fun handleError(e: MaxError) {
        // For example, code -1000 becomes AdError(8) with no message. Code -5602 becomes code 1
        // and keeps MAX's message.
        onAdFailedToShow(
            when (e.code) {
                -5602 -> AdError(1, e.message)
                -1009, -1001, -1000 -> AdError(8)
                -24 -> AdError(1)
                -23 -> AdError(12)
                else -> AdError(0, e.message)
            }
        )
    }
}
