/*
 * Test adapters that stand in for networks. One gives signals and loads a won bid's markup, one
 * never answers for signals, and one is a legacy bidder. MarkupAd is the ad the first one loads;
 * it keeps the bid response of its request.
 */
package com.velvovik.adapters

import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest

/** The YSO adapter as an app would bundle it: it gives signals and loads the won markup. */
class YSOAdapter : MediationAdapterBase() {
    override fun getSDKVersion() = "1"

    /**
     * The bidding flag 0x400 plus the banner, interstitial and rewarded bits 1, 2 and 4 of
     * AdFormat.
     */
    override fun supportBidding() = 0x400 or 7

    override fun initAds(request: MediationInitAdRequest) = request.onSuccess()

    /**
     * BiddingTest's server checks for this string as the user's buyeruid in every bid request.
     */
    override fun collectSignals(request: MediationAdSignalRequest) = request.onSuccess("yso-signals")

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader = MarkupAd(request)
}

/** An adapter of source 1 whose signals never come. */
class VungleAdapter : MediationAdapterBase() {
    override fun getSDKVersion() = "1"

    override fun initAds(request: MediationInitAdRequest) = request.onSuccess()

    /**
     * Neither succeeds nor fails, so the signals request ends only by the library's timeout. The
     * signals test sees that as code 2, arriving between 2900 and 3000 ms.
     */
    override fun collectSignals(request: MediationAdSignalRequest) {}
}

/** A legacy adapter (of no listed network) that bids on banners and, beside them, on native ads. */
class BidderAdapter : MediationAdapter() {
    override fun getSDKVersion() = "1"

    /**
     * Sets 0x200 beside the bidding flag and the banner bit 1.
     */
    override fun supportBidding() = 0x600 or 1

    override fun initAds(request: MediationInitAdRequest) = request.onSuccess()

    override fun initBidding(adType: Int, info: MediationInfo, adSize: AdSize?) = object : BiddingUnit {
        // Takes the bid request and never answers it.
        override fun bid(request: MediationAdBidRequest) {}
    }
}

/** The ad of a won bid's markup. */
class MarkupAd(val request: MediationAdUnitRequest) : MediationAdBase(25, ""), MediationAdLoaderWork {
    /**
     * Read once, when the ad is built, from the bid response of the request.
     */
    val markup = request.bidResponse

    /**
     * The parameter shadows the property, so success is reported through the request passed in,
     * with this object as the ad.
     */
    override fun loadAd(request: MediationAdUnitRequest) = request.onSuccess(this)
}
