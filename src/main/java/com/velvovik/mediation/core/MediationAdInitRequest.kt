package com.velvovik.mediation.core

/**
 * The request for async init mediation unit
 */
interface MediationAdInitRequest : MediationAdRequest {

    /**
     * Mediation unit successfully inited
     */
    fun onSuccess()
}
