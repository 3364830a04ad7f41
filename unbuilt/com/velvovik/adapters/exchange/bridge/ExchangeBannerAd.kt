/*
 * Presents a ready exchange ad view and its bid response as a CAS banner. loadAdUI sizes the view
 * and starts loading it with this object as the BidListener. The first onReady or onFailed
 * afterwards settles the pending banner request, and later calls find nothing to settle. Clicks
 * and impressions go to the CAS callback.
 */
package com.velvovik.adapters.exchange.bridge

import android.view.View
import android.view.ViewGroup
import com.velvovik.adapters.exchange.api.exceptions.ExchangeException
import com.velvovik.adapters.exchange.api.rendering.ExchangeAdView
import com.velvovik.adapters.exchange.rendering.bidding.data.bid.BidResponse2
import com.velvovik.adapters.exchange.rendering.bidding.listeners.BidListener
import com.velvovik.adapters.exchange.rendering.utils.helpers.DisplayHelper
import com.velvovik.mediation.api.MediationAdCallback
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest

internal class ExchangeBannerAd(id: String, private val view: ExchangeAdView, private val bidResponse: BidResponse2)
    : MediationAdBase(8, id), MediationBannerAd, MediationAdLoaderUI, BidListener {

    /**
     * Set only by loadAdUI. If listener events come before it is set, or after it is cleared, they
     * report nothing.
     */
    private var bannerRequest: MediationBannerAdRequest? = null

    override fun onClicked() {
        callback?.onAdClicked(this)
    }

    /**
     * The exchange exception message is turned into a CAS error. The request is then cleared so it
     * is completed only once.
     */
    override fun onFailed(exception: ExchangeException) {
        bannerRequest?.onFailure(ErrorUtils.toAdError(exception.message))
        bannerRequest = null
    }

    override fun onStarted() {
    }

    override fun onReady() {
        bannerRequest?.onSuccess(this)
        bannerRequest = null
    }

    /**
     * An impression is reported each time the view is requested for display, not when the ad
     * loads.
     */
    override fun createView(request: MediationBannerAdRequest, callback: MediationAdCallback): View {
        callback.onAdImpression(this)
        return view
    }

    override fun onClosed() {
    }

    /**
     * Also destroys the exchange view, which this object received at construction.
     */
    override fun destroy() {
        super.destroy()
        view.destroy()
    }

    override fun loadAdUI(request: MediationAdUnitRequest) {
        val context = request.contextService.context
        val bannerRequest = request.forBannerAd()
        this.bannerRequest = bannerRequest

        val adInfo = bidResponse.winningBid
        // A winning bid of 320 by 50 dp becomes pixel layout params through dpToPx. A missing bid,
        // or a zero or negative side, gives null.
        val params = if (adInfo != null) {
            if (adInfo.width > 0 && adInfo.height > 0) {
                val width = DisplayHelper.dpToPx(adInfo.width, context)
                val height = DisplayHelper.dpToPx(adInfo.height, context)
                ViewGroup.LayoutParams(width, height)
            } else null
        } else null
        // The layout from the banner request is used only when the bid has no usable size.
        view.layoutParams = params ?: bannerRequest.createAdLayout()

        // The activity is passed on for video only when the context service has one.
        request.contextService.activityOrNull?.let { activity ->
            view.setActivityForVideo(activity)
        }
        // Loading starts only after the layout and activity are set, and this object receives the
        // result.
        view.loadAd(bidResponse, this, null)
    }
}
