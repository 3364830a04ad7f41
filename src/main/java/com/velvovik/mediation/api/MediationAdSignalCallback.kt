/*
 * Receives either the adapter's signal data as a string or an AdError.
 */
package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError

/**
 * Receives the bidding signals of an adapter.
 */
interface MediationAdSignalCallback {
    fun onSignalAdSuccess(signalData: String)

    fun onSignalAdFailure(error: AdError)
}
