// Stand-in for the Monetrix SDK (com.monetrix.adsdk): only the members this library calls; not the real SDK.
package com.monetrix.adsdk.api.interstitial

import com.monetrix.adsdk.Monetrix
import com.monetrix.adsdk.api.AdLoadCallback
import com.monetrix.adsdk.api.InstlAd

/** Loads an interstitial; the callback gets an InstlAd. See Monetrix for the load rules. */
class InstlAdLoader private constructor(private val callback: AdLoadCallback?) {
    class Builder {
        private var callback: AdLoadCallback? = null

        fun withAdLoadCallback(callback: AdLoadCallback): Builder = apply { this.callback = callback }

        fun build(): InstlAdLoader = InstlAdLoader(callback)
    }

    fun loadAd(request: InstlAdLoad) {
        Monetrix.load(request.placementId, callback) { InstlAd(it) }
    }
}
