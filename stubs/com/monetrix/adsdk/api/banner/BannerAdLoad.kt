// Stand-in for the Monetrix SDK (com.monetrix.adsdk): only the members this library calls; not the real SDK.
package com.monetrix.adsdk.api.banner

/** A banner load request. */
class BannerAdLoad private constructor(val placementId: String) {
    class Builder {
        private var placementId = ""

        fun withPlacementId(placementId: String): Builder = apply { this.placementId = placementId }

        fun build(): BannerAdLoad = BannerAdLoad(placementId)
    }
}
