/*
 * A view request, where adSizeId sorts adSize into one of four size classes.
 */
package com.velvovik.mediation.core

import com.cleversolutions.ads.AdSize

/**
 * The request of an ad view.
 */
interface MediationBannerAdRequest : MediationAdUnitRequest {
    val adSize: AdSize

    /** 0 standard, 1 leaderboard, 2 medium rectangle, 3 any other size. */
    val adSizeId: Int
}
