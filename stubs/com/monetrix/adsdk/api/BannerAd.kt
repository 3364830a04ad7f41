// Stand-in for the Monetrix SDK (com.monetrix.adsdk): only the members this library calls; not the real SDK.
package com.monetrix.adsdk.api

import android.content.Context
import android.view.View
import com.monetrix.adsdk.Monetrix

/**
 * A loaded banner. [getView] makes its view on the first call and returns the same view after.
 * The first time the view is attached to a window, [listener] gets onAdShown then onAdImpression;
 * each performClick() on the view reports onAdClicked. Nothing is reported after [destroy].
 */
class BannerAd(placementId: String) : MonetrixAd(placementId) {
    var listener: AdShowListener? = null

    private var view: View? = null
    private var impressed = false

    fun getView(context: Context): View = view ?: BannerAdView(context).also { view = it }

    private inner class BannerAdView(context: Context) : View(context) {
        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            if (impressed) return
            impressed = true
            Monetrix.post {
                if (!isDestroyed) {
                    listener?.onAdShown()
                    listener?.onAdImpression()
                }
            }
        }

        override fun performClick(): Boolean {
            super.performClick()
            Monetrix.post {
                if (!isDestroyed) listener?.onAdClicked()
            }
            return true
        }
    }
}
