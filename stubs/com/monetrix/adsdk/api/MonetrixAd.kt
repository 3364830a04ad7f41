// Stand-in for the Monetrix SDK (com.monetrix.adsdk): only the members this library calls; not the real SDK.
package com.monetrix.adsdk.api

import com.monetrix.adsdk.Monetrix
import java.util.concurrent.atomic.AtomicInteger

/**
 * A loaded ad.
 *
 * [price] is the eCPM the network bids: 0.0 (not told) unless the placement id contains "rtb",
 * then (placementId.length % 10) + 1.0. [creativeId] is "<placementId>-<n>", n counting loads.
 */
abstract class MonetrixAd(val placementId: String) {
    val price: Double = if (placementId.contains("rtb")) (placementId.length % 10) + 1.0 else 0.0
    val creativeId: String = "$placementId-${loads.incrementAndGet()}"

    var isDestroyed = false
        private set

    open fun destroy() {
        isDestroyed = true
    }

    private var isShown = false

    /**
     * Plays a full screen ad: shown, impression, reward when [rewarded], closed. An ad plays once;
     * a second show, or a show after [destroy], fails with SHOW_FAILED.
     */
    internal fun play(listener: AdShowListener, rewarded: Boolean) {
        val error = when {
            isDestroyed -> MonetrixError(MonetrixError.SHOW_FAILED, "Ad was destroyed")
            isShown -> MonetrixError(MonetrixError.SHOW_FAILED, "Ad was already shown")
            else -> null
        }
        isShown = true
        Monetrix.post {
            if (error != null) {
                listener.onAdShowFailed(error)
            } else {
                listener.onAdShown()
                listener.onAdImpression()
                if (rewarded) listener.onUserRewarded()
                listener.onAdClosed()
            }
        }
    }

    private companion object {
        val loads = AtomicInteger()
    }
}
