package com.velvovik.mediation.core

import com.velvovik.mediation.DebugUnit
import com.cleversolutions.ads.AdError

/**
 * The callback Event for manage a ShowAd
 */
interface MediationAdCallback : DebugUnit {
    /**
     * Ad was user statistics successfully shown.
     */
    fun onAdShowed(ad: MediationAd)

    /**
     * Ad was user stop watch ad successfully and can end advertise activity.
     */
    fun onAdDismissed(ad: MediationAd)

    /**
     * Ad was failed to show on screen.
     */
    fun onAdFailedToShow(ad: MediationAd, error: AdError)

    /**
     * User was clicked Advertise content.
     */
    fun onAdClicked(ad: MediationAd)

    /**
     * User was reward on ends video ad for participate in the poll for the allocation of reward.
     */
    fun onUserEarnedReward(ad: MediationAd)

    /**
     * Ad was statistics true counted as viewed in the current session.
     */
    fun onAdImpression(ad: MediationAd)
}
