// Stand-in for the Monetrix SDK (com.monetrix.adsdk): only the members this library calls; not the real SDK.
package com.monetrix.adsdk.api

interface AdShowListener {
    fun onAdShown()
    fun onAdImpression()
    fun onAdClicked()
    fun onAdClosed()
    fun onAdShowFailed(error: MonetrixError)
    fun onUserRewarded()
}
