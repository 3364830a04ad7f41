package com.velvovik.mediation.core

/**
 * The callback event for manage Expires error
 */
interface MediationAdExpiresCallback {

    /**
     * Called to notify that an ad has expired and is no longer available.
     */
    fun onAdExpired(ad: MediationAd)

}
