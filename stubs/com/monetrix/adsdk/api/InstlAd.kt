// Stand-in for the Monetrix SDK (com.monetrix.adsdk): only the members this library calls; not the real SDK.
package com.monetrix.adsdk.api

import android.app.Activity

/** A loaded interstitial ad; it never rewards. */
class InstlAd(placementId: String) : MonetrixAd(placementId) {
    fun show(activity: Activity, listener: AdShowListener) = play(listener, rewarded = false)
}
