/*
 * Load callback for one request: a begin notice with an optional loader, a success with the ad, or
 * a failure with an AdError. AdUnitEntry implements it.
 */
package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest

/**
 * Receives the result of an ad request.
 */
interface MediationAdLoadCallback : DebugUnit {
    fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?)

    fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd)

    fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError)
}
