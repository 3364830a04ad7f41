// Stand-in for the Unity Ads SDK banners (com.unity3d.services.banners): only the members this library calls; not the real SDK.
package com.unity3d.services.banners

/** A banner size in dp. */
class UnityBannerSize(val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        val leaderboard = UnityBannerSize(728, 90)

        @JvmStatic
        val standard = UnityBannerSize(320, 50)
    }
}
