/*
 * Signal collection ends with onSuccess carrying the signal string, or with onFailure.
 */
package com.velvovik.mediation.core

/**
 * The request to collect an adapter's bidding signals.
 */
interface MediationAdSignalRequest : MediationAdRequest {
    fun onSuccess(signalsData: String)
}
