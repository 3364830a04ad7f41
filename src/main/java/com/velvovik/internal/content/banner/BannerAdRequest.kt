/*
 * Starts with the size tied to its format: MREC and LEADERBOARD get their own sizes, and every
 * other format gets BANNER. A new size can come from setSize or from another banner request.
 * adSizeId numbers the standard sizes, and canLoad accepts requests of another kind or of an equal
 * size.
 */
package com.velvovik.internal.content.banner

import com.cleversolutions.ads.AdSize
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat

/**
 * The request of an ad view (and of a native ad) of the given size.
 */
internal class BannerAdRequest(format: AdFormat, casId: String) : NativeAdRequest(format, casId),
    MediationBannerAdRequest, MediationAdBidRequest {

    override var adSize: AdSize = when (format) {
        AdFormat.MREC -> AdSize.MEDIUM_RECTANGLE
        AdFormat.LEADERBOARD -> AdSize.LEADERBOARD
        else -> AdSize.BANNER
    }
        private set

    override val adSizeId: Int
        get() = when (adSize) {
            AdSize.BANNER -> 0
            AdSize.LEADERBOARD -> 1
            AdSize.MEDIUM_RECTANGLE -> 2
            else -> 3
        }

    fun setSize(value: AdSize) {
        adSize = value
    }

    override fun handleRequest(request: MediationAdUnitRequest) {
        // Only a banner request carries its size over; other requests leave the size unchanged.
        if (request is BannerAdRequest) adSize = request.adSize
    }

    /** A loaded view fits a request of the same size. */
    override fun canLoad(request: AdLoadRequest): Boolean =
        request !is BannerAdRequest || request.adSize == adSize
}
