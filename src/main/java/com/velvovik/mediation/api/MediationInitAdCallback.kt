/*
 * Hears of a successful initialization, or of its failure with an AdError.
 */
package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError

/**
 * Receives the end of an adapter's initialization.
 */
interface MediationInitAdCallback {
    fun onInitAdSuccess()

    fun onInitAdFailure(error: AdError)
}
