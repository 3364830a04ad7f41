package com.velvovik.mediation.core

import com.velvovik.mediation.DebugUnit
import com.cleversolutions.ads.AdError

/**
 * The event for manage errors of Loading a request
 */
interface MediationAdLoadCallback : DebugUnit {
    /**
     * Called on load process for the mediation unit.
     */
    fun onAdLoadBegin(request: MediationAdRequest, task: MediationAdLoader)

    /**
     * Called on load unit for the mediation unit.
     */
    fun onAdLoadSuccess(request: MediationAdRequest, ad: MediationAd)

    /**
     * Called on error load unit for the mediation unit.
     */
    fun onAdLoadFailure(request: MediationAdRequest, error: AdError)
}
