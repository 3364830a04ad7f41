// Stand-in for the Monetrix SDK (com.monetrix.adsdk): only the members this library calls; not the real SDK.
package com.monetrix.adsdk.api

import android.app.Activity

/** A loaded rewarded ad; it plays to the end, so it always rewards. */
class RwdAd(placementId: String) : MonetrixAd(placementId) {
    fun show(activity: Activity, listener: AdShowListener) = play(listener, rewarded = true)
}
