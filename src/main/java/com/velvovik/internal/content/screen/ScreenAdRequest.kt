/*
 * A single load request class serves every full screen format, interstitial, rewarded and app
 * open, and also bidding, by implementing each of their request interfaces.
 */
package com.velvovik.internal.content.screen

import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat

/**
 * The request of a full screen ad.
 */
internal class ScreenAdRequest(format: AdFormat, casId: String) : AdLoadRequest(format, casId),
    MediationInterstitialAdRequest, MediationRewardedAdRequest, MediationAppOpenAdRequest,
    MediationAdBidRequest {

    /**
     * Unit requests handed here are ignored.
     */
    override fun handleRequest(request: MediationAdUnitRequest) {}
}
