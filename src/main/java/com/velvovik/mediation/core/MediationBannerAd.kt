/*
 * A loaded view ad, which reports its events to callback once that is set.
 */
package com.velvovik.mediation.core

import android.view.View

/**
 * A loaded ad view; its events go to [callback].
 */
interface MediationBannerAd : MediationAd {
    val view: View?
    var callback: MediationAdCallback?
}
