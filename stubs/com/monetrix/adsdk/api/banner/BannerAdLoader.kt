// Stand-in for the Monetrix SDK (com.monetrix.adsdk): only the members this library calls; not the real SDK.
package com.monetrix.adsdk.api.banner

import com.monetrix.adsdk.Monetrix
import com.monetrix.adsdk.api.AdLoadCallback
import com.monetrix.adsdk.api.BannerAd

/** Loads a banner; the callback gets a BannerAd. See Monetrix for the load rules. */
class BannerAdLoader private constructor(private val callback: AdLoadCallback?) {
    class Builder {
        private var callback: AdLoadCallback? = null

        fun withAdLoadCallback(callback: AdLoadCallback): Builder = apply { this.callback = callback }

        fun build(): BannerAdLoader = BannerAdLoader(callback)
    }

    fun loadAd(request: BannerAdLoad) {
        Monetrix.load(request.placementId, callback) { BannerAd(it) }
    }
}
