// Stand-in for the Monetrix SDK (com.monetrix.adsdk): only the members this library calls; not the real SDK.
package com.monetrix.adsdk.api.reward

import com.monetrix.adsdk.Monetrix
import com.monetrix.adsdk.api.AdLoadCallback
import com.monetrix.adsdk.api.RwdAd

/** Loads a rewarded ad; the callback gets a RwdAd. See Monetrix for the load rules. */
class RwdAdLoader private constructor(private val callback: AdLoadCallback?) {
    class Builder {
        private var callback: AdLoadCallback? = null

        fun withAdLoadCallback(callback: AdLoadCallback): Builder = apply { this.callback = callback }

        fun build(): RwdAdLoader = RwdAdLoader(callback)
    }

    fun loadAd(request: RwdAdLoad) {
        Monetrix.load(request.placementId, callback) { RwdAd(it) }
    }
}
