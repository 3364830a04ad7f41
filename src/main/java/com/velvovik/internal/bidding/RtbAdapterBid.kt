/*
 * Runs a bid by loading a real ad through the unit's own request. startAuction copies the main
 * request into it, sets the floor, and routes the load to fetch with this unit as the load
 * callback. A loaded ad's cost per mille becomes the unit's floor, which the group compares as the
 * bid. The winner's ad is passed straight to the main request as its load result, and a loss
 * resets the unit.
 */
package com.velvovik.internal.bidding

import com.cleversolutions.ads.AdError
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.api.MediationLoadAdBuilder
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdExpiresCallback
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationRtbAdapter
import com.velvovik.sdk.AdFormat

/**
 * The bid of an adapter that loads its ad as the bid ([MediationRtbAdapter.fetchAdBid]): the
 * loaded ad's price is the bid, and a won bid hands that ad to the main request.
 */
internal open class RtbAdapterBid(request: AdLoadRequest, data: MediationInfo) : BidAdBase(request, data) {

    override val format: AdFormat
        get() = request.format
    override val revenuePrecision: Int
        get() = 1
    override val creativeId: String?
        get() = null
    /**
     * The bid counts as expired whenever no ad is held, as after sendWinNotice hands the ad over.
     */
    override val isExpired: Boolean
        get() = currentAd == null

    override fun getBidResponse(): String? = null

    override fun getExpiresCallback(): MediationAdExpiresCallback? = null

    override fun setExpiresCallback(callback: MediationAdExpiresCallback?) {}

    /** Loads the bid through the network; the answer comes back to this unit. */
    open fun fetch(request: MediationAdBidRequest) {
        (this.request.adapter as MediationRtbAdapter).fetchAdBid(request)
    }

    override fun startAuction(mainRequest: AdLoadRequest, auctionId: String, floor: Double) {
        reset()
        request.handleRequest(mainRequest)
        // Setting the floor after handleRequest gives the unit's request the auction floor,
        // whatever handleRequest copied.
        request.floor = floor
        // The loader turns the unit's normal load into a bid fetch. The usual load flow drives the
        // bid, and its result comes back through this unit's load callback.
        request.loader = object : MediationAdLoaderWork {
            override fun loadAd(request: MediationAdUnitRequest) {
                fetch(request as MediationAdBidRequest)
            }
        }
        request.setLoadCallback(this)
        request.startLoad()
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        // The ad's price becomes this unit's floor before the base handles success, so the group
        // reads the price as the bid. For example, an ad at 2.5 sets the floor to 2.5.
        this.request.floor = ad.costPerMille
        super.onAdLoadSuccess(request, ad)
    }

    override fun sendWinNotice(mainRequest: AdLoadRequest) {
        val ad = currentAd
        // A winner that no longer holds an ad fails the main request with NOT_READY instead of
        // delivering nothing.
        if (ad == null) {
            mainRequest.onAdLoadFailure(mainRequest, AdError.NOT_READY)
            return
        }
        mainRequest.onAdLoadSuccess(mainRequest, ad)
        // Dropping the ad and the agent after delivery leaves the ad with the main request. This
        // unit cannot deliver it twice and now reads as expired.
        currentAd = null
        agent = null
    }

    override fun loadAdContent(builder: MediationLoadAdBuilder, clearingPrice: Double, networkId: Int) {
        // Only delivers the held ad to the built request; the clearing price and the network id
        // are not used.
        sendWinNotice(builder.build() as AdLoadRequest)
    }

    override fun noticeLoss(cause: Int, clearingPrice: Double, networkId: Int) {
        // A loss only resets the unit; no notice is sent anywhere.
        reset()
    }
}
