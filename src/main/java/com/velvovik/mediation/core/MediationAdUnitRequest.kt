/*
 * A load request for one network unit. It carries the format, a floor price, an optional bid
 * response and the unit id, with typed views for banner, native and screen loads.
 */
package com.velvovik.mediation.core

import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.sdk.AdFormat

/**
 * The request to load one ad of a [format] from one network unit.
 */
interface MediationAdUnitRequest : MediationAdRequest, MediationAdLoadCallback {
    val format: AdFormat
    val floor: Double
    val bidResponse: String?
    val unitId: String

    /** The unit id for [key], or null; a missing id fails the request when [reportError]. */
    fun getUnitId(key: String, reportError: Boolean, isMrec: Boolean): String?

    fun forBannerAd(): MediationBannerAdRequest

    fun forNativeAd(): MediationNativeAdRequest

    fun forScreenAd(): MediationScreenAdRequest

    /**
     * Reports this request as the origin of the ad, so an adapter only has to pass the ad.
     */
    fun onSuccess(ad: MediationAd) = onAdLoadSuccess(this, ad)
}
