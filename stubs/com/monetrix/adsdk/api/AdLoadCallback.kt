// Stand-in for the Monetrix SDK (com.monetrix.adsdk): only the members this library calls; not the real SDK.
package com.monetrix.adsdk.api

/** The answer to a load by any of the three loaders; the ad is an InstlAd, RwdAd or BannerAd. */
interface AdLoadCallback {
    fun onAdLoaded(ad: MonetrixAd)
    fun onAdLoadFailed(error: MonetrixError)
}
