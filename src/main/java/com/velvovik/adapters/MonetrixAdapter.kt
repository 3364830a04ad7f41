/*
 * Connects the Monetrix ad SDK to the mediation framework as a real-time-bidding adapter. initAds
 * builds a Monetrix config from the app ID, applies the privacy flags, then starts Monetrix with
 * this adapter as its init listener, and those callbacks complete initRequest. fetchAdBid sends
 * each bid request by format to a matching loadAd overload. Each overload creates a
 * MonetrixAdLoader, registers it as the Monetrix load callback, starts a load for the request's
 * unit ID and returns the loader. Privacy updates read initRequest.context, so they need
 * initRequest to be set.
 */
package com.velvovik.adapters

import com.velvovik.adapters.monetrix.MonetrixAdLoader
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationRtbAdapter
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.monetrix.adsdk.Monetrix
import com.monetrix.adsdk.api.AdActivity
import com.monetrix.adsdk.api.InitConfig
import com.monetrix.adsdk.api.banner.BannerAdLoad
import com.monetrix.adsdk.api.banner.BannerAdLoader
import com.monetrix.adsdk.api.interstitial.InstlAdLoad
import com.monetrix.adsdk.api.interstitial.InstlAdLoader
import com.monetrix.adsdk.api.reward.RwdAdLoad
import com.monetrix.adsdk.api.reward.RwdAdLoader

class MonetrixAdapter : MediationRtbAdapter(), Monetrix.InitListener {

    override fun getActivityClass() = AdActivity::class.java

    override fun getSDKVersion(): String = Monetrix.getSDKVersionName()

    override fun getAdapterVersion() = "1.2.0.2"

    override fun supportBidding() = 1063

    override fun isInitialized(): Boolean {
        return Monetrix.isInitialized()
    }

    override fun initAds(request: MediationInitAdRequest) {
        // If requireAppID yields null, the method returns without configuring or starting
        // Monetrix.
        val appID = request.requireAppID() ?: return
        val config = InitConfig.Builder()
            .setAppId(appID)
            .build()

        // The flags are sent before initialize, so they are already set when the SDK starts.
        onUserPrivacyChanged(request.privacy)
        Monetrix.initialize(request.context, config, this)
    }

    override fun onInitSuccess() {
        initRequest.onSuccess()
    }

    /**
     * The Monetrix error code is dropped, and only the message goes into AdError.
     */
    override fun onInitFail(code: Int, message: String?) {
        initRequest.onFailure(AdError(message))
    }

    /**
     * A flag is forwarded only when its privacy value is non-null, and a null value leads to no
     * Monetrix call. The CCPA flag is the inverse of isOptOutSaleUS, so a user who opted out gives
     * false.
     */
    override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
        privacy.isAppliesCOPPA?.let {
            Monetrix.setDirectToChildFlag(initRequest.context, it)
        }
        privacy.hasConsent(33)?.let {
            Monetrix.setGDPRFlag(initRequest.context, it)
        }
        privacy.isOptOutSaleUS?.let {
            Monetrix.setCCPAFlag(initRequest.context, !it)
        }
    }

    override fun fetchAdBid(request: MediationAdBidRequest): MediationAdLoader {
        // Every ad-view format takes the banner path. Among other formats, only interstitial and
        // rewarded are loaded here, and the rest go to the base class. Each cast assumes the
        // request's class matches its format.
        return if (request.format.isAdView) {
            loadAd(request as MediationBannerAdRequest)
        } else {
            when (request.format) {
                AdFormat.INTERSTITIAL -> loadAd(request as MediationInterstitialAdRequest)
                AdFormat.REWARDED -> loadAd(request as MediationRewardedAdRequest)
                else -> super.fetchAdBid(request)
            }
        }
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader {
        // The same loader is both the returned handle and the Monetrix load callback, so the load
        // result reaches the caller through it.
        val adLoader = MonetrixAdLoader(request)
        InstlAdLoader.Builder()
            .withAdLoadCallback(adLoader)
            .build()
            .loadAd(InstlAdLoad.Builder().withPlacementId(request.unitId).build())
        return adLoader
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader {
        if (request.adSizeId == 3) {
            // Banner size not handled by this network
            return super.loadAd(request)
        }
        val adLoader = MonetrixAdLoader(request)
        BannerAdLoader.Builder()
            .withAdLoadCallback(adLoader)
            .build()
            .loadAd(BannerAdLoad.Builder().withPlacementId(request.unitId).build())
        return adLoader
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader {
        val adLoader = MonetrixAdLoader(request)
        RwdAdLoader.Builder()
            .withAdLoadCallback(adLoader)
            .build()
            .loadAd(RwdAdLoad.Builder().withPlacementId(request.unitId).build())
        return adLoader
    }
}
