/*
 * A loaded full screen ad, shown on an activity with a callback for its events.
 */
package com.velvovik.mediation.core

import android.app.Activity

/**
 * A loaded full screen ad.
 */
interface MediationScreenAd : MediationAd {
    fun show(activity: Activity, callback: MediationAdCallback)
}
