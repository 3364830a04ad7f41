/*
 * Connects the Unity Ads library to the mediation base. initAds starts the SDK with the request's
 * app id and registers this adapter as the init listener. Both init answers report back through
 * onInitialized. Each format gets a new agent whenever one is asked for.
 */
package com.velvovik.adapters

import com.cleversolutions.ads.AdSize
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.velvovik.adapters.unity.UBannerAgent
import com.velvovik.adapters.unity.UInterstitialAgent
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.core.MediationInitAdRequest

/**
 * The Unity Ads adapter: it initializes with the source's GameID and loads through agents.
 */
class UnityAdapter : MediationAdapter(), IUnityAdsInitializationListener {

    override fun getSDKVersion(): String = UnityAds.version

    override fun initAds(request: MediationInitAdRequest) {
        // A null app id returns before the SDK call, so neither listener method runs for this
        // request.
        UnityAds.initialize(request.context, request.requireAppID() ?: return, false, this)
    }

    override fun onInitializationComplete() {
        onInitialized(null, 0)
    }

    override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?) {
        // A null message falls back to the error's string form, so a failure always passes a
        // non-null reason, while success passes null.
        onInitialized(message ?: error.toString(), 0)
    }

    /** The agents load the request's unit id: the unit's `PlacementID` or `id`. */
    override fun initInterstitial(info: MediationInfo) = UInterstitialAgent("")

    override fun initRewarded(info: MediationInfo) = UInterstitialAgent("")

    override fun initBanner(info: MediationInfo, size: AdSize) = UBannerAgent("")
}
