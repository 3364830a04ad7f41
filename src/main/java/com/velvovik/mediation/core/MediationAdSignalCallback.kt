package com.velvovik.mediation.core

import com.cleversolutions.ads.AdError

/**
 * The Signal data request callback
 */
interface MediationAdSignalCallback {

    /**
     * Receives the bidding signals collected by buildAndCollectSignals.
     */
    fun onSuccess(signalData: String)

    /**
     * Called instead when signal collection fails.
     */
    fun onFailure(error: AdError)

}
