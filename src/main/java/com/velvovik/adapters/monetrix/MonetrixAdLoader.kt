/*
 * Bridges one request to the network's SDK, and the same object acts as load callback, show
 * listener and the ad handed to the mediation layer. On load it records the price, builds the view
 * for a banner, and then reports success to the request. The SDK's show events are forwarded to
 * whatever callback is set. SDK load errors are mapped onto the shared AdError codes.
 */
package com.velvovik.adapters.monetrix

import android.app.Activity
import android.view.View
import com.cleversolutions.ads.AdError
import com.monetrix.adsdk.api.AdLoadCallback
import com.monetrix.adsdk.api.AdShowListener
import com.monetrix.adsdk.api.BannerAd
import com.monetrix.adsdk.api.InstlAd
import com.monetrix.adsdk.api.MonetrixAd
import com.monetrix.adsdk.api.MonetrixError
import com.monetrix.adsdk.api.RwdAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdCallback
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationScreenAd

/**
 * The Monetrix load of one [request]: the network's load callback, and then the loaded ad that
 * shows (interstitial, rewarded) or gives its view (banner).
 */
internal class MonetrixAdLoader(private val request: MediationAdUnitRequest) : MediationAdBase(34, request.unitId),
    MediationAdLoader, AdLoadCallback, AdShowListener, MediationScreenAd, MediationBannerAd {

    /**
     * The SDK ad from the last successful load. It is null before the load and after destroy, and
     * then show reports not ready.
     */
    private var ad: MonetrixAd? = null
    override var view: View? = null

    override fun onAdLoaded(ad: MonetrixAd) {
        this.ad = ad
        // Only a positive price replaces costPerMille and revenuePrecision; zero or less leaves
        // both as they were. For example, a price of 1.5 sets costPerMille to 1.5 and
        // revenuePrecision to 1.
        if (ad.price > 0.0) {
            costPerMille = ad.price
            revenuePrecision = 1
        }
        // A banner gets this object as its listener at load time; a full-screen ad receives it
        // when show passes it.
        if (ad is BannerAd) {
            ad.listener = this
            // The view is built with the request's context before success is reported, so it
            // exists by the time the caller reads it.
            view = ad.getView(request.context)
        }
        request.onSuccess(this)
    }

    override fun onAdLoadFailed(error: MonetrixError) {
        request.onFailure(
            when (error.code) {
                MonetrixError.NO_FILL -> AdError.NO_FILL
                MonetrixError.NOT_INITIALIZED -> AdError.NOT_INITIALIZED
                // Invalid-request and invalid-app-id errors both become code 10, Invalid
                // configuration, and keep the SDK message. Unmapped codes become code 0 with that
                // message.
                MonetrixError.INVALID_REQUEST, MonetrixError.INVALID_APP_ID -> AdError(10, error.message)
                else -> AdError(0, error.message)
            }
        )
    }

    override fun show(activity: Activity, callback: MediationAdCallback) {
        // The callback is stored before showing so the listener methods below can reach it. A
        // banner's callback is set by its owner instead.
        this.callback = callback
        when (val ad = ad) {
            is InstlAd -> ad.show(activity, this)
            is RwdAd -> ad.show(activity, this)
            else -> onAdFailedToShow(AdError.NOT_READY)
        }
    }

    override fun destroy() {
        // The base's cleanup runs first, then the SDK ad is destroyed and both references are
        // dropped. A later show therefore reports not ready.
        super.destroy()
        ad?.destroy()
        ad = null
        view = null
    }

    override fun onAdShown() {
        callback?.onAdShowed(this)
    }

    override fun onAdImpression() {
        callback?.onAdImpression(this)
    }

    override fun onAdClicked() {
        callback?.onAdClicked(this)
    }

    override fun onUserRewarded() {
        callback?.onUserEarnedReward(this)
    }

    override fun onAdClosed() {
        callback?.onAdDismissed(this)
    }

    override fun onAdShowFailed(error: MonetrixError) {
        // A show failure keeps the SDK message under code 0 and goes through the base's
        // onAdFailedToShow.
        onAdFailedToShow(AdError(0, error.message))
    }
}
