/*
 * Loads Unity Ads banners for the mediation layer. The request runs on the main thread, builds a
 * BannerView sized from the size id, and tags the load with a fresh UUID as its object id.
 * BannerView callbacks are forwarded as load, click, failure and revenue events. Both disposal and
 * a failed load release the view through destroyMainThread and clear the field.
 */
package com.velvovik.adapters.unity

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.MediationBannerAgent
import com.unity3d.ads.UnityAdsLoadOptions
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import java.util.UUID

class UBannerAgent(
    placement: String
) : MediationBannerAgent(placement), BannerView.IListener {

    override var view: BannerView? = null

    init {
        setWaitForPayments(true)
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        view = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is BannerView) {
            target.destroy()
        }
    }

    override fun onRequestMainThread() {
        // Size id 1 maps to leaderboard, 2 maps to a 300 by 250 rectangle, and any other id, for
        // example 0, maps to the standard banner.
        val size = when (getSizeId()) {
            1 -> UnityBannerSize.leaderboard
            2 -> UnityBannerSize(300, 250)
            else -> UnityBannerSize.standard
        }

        val bannerView = BannerView(findActivity(), getPlacementId(), size)
        view = bannerView
        bannerView.listener = this

        // Each request gets a new identifier, so every load carries its own object id.
        creativeIdentifier = UUID.randomUUID().toString()
        val loadOptions = UnityAdsLoadOptions()
        loadOptions.setObjectId(creativeIdentifier)

        bannerView.load(loadOptions)
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onBannerLoaded(bannerAdView: BannerView?) {
        onAdLoaded()
    }

    override fun onBannerClick(bannerAdView: BannerView?) {
        onAdClicked()
    }

    override fun onBannerFailedToLoad(bannerAdView: BannerView?, errorInfo: BannerErrorInfo?) {
        // The failed view is destroyed and cleared before the failure is reported, so a later
        // request does not start with a stale view.
        destroyMainThread(view)
        view = null
        if (errorInfo == null) {
            onAdFailedToLoad("Unknown error", 0)
        } else if (errorInfo.errorCode == BannerErrorCode.NO_FILL) {
            onAdFailedToLoad(AdError.NO_FILL.code)
        } else {
            onAdFailedToLoad(errorInfo.errorMessage, 0)
        }
    }

    override fun onBannerLeftApplication(bannerView: BannerView?) {}

    override fun onBannerShown(bannerAdView: BannerView?) {
        onAdRevenuePaid()
    }
}
