/*
 * Placeholder adapter that always fails: it is built with its error already set, so shouldSkip in
 * AdUnitEntry passes over any unit that uses it.
 */
package com.velvovik.internal.impl

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInitAdRequest

/**
 * Stands for an adapter that can't be used: it carries the [error] and never initializes.
 */
internal class StubAdapter(error: AdError) : MediationAdapterBase() {
    init {
        status = 1
        this.error = error
    }

    override fun getSDKVersion(): String = ""

    override fun initAds(request: MediationInitAdRequest) {
        // The error is set in init, so the NOT_INITIALIZED fallback applies only if the error is
        // cleared later.
        request.onFailure(error ?: AdError.NOT_INITIALIZED)
    }

    companion object {
        @JvmField
        val notInitialized = StubAdapter(AdError.NOT_INITIALIZED)
    }
}
