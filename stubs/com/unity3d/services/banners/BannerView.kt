// Stand-in for the Unity Ads SDK banners (com.unity3d.services.banners): only the members this library calls; not the real SDK.
//
// Rules (computed from the input; every callback is posted to the Android main thread):
// - load: Unity Ads not initialized -> NOT_INITIALIZED; empty placement id -> INVALID_ARGUMENT;
//   placement id "nofill" -> NO_FILL; otherwise onBannerLoaded(this).
// - onBannerShown(this) each time the loaded view is attached to a window, and when a load
//   completes while the view is already attached.
// - performClick() reports onBannerClick(this).
// - after destroy() the view reports nothing more, not even for a load that was pending.
package com.unity3d.services.banners

import android.app.Activity
import android.widget.FrameLayout
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsLoadOptions

class BannerView(
    activity: Activity,
    val placementId: String?,
    val size: UnityBannerSize
) : FrameLayout(activity) {

    /**
     * This stub never calls onBannerLeftApplication, while the real banner reports it when a click
     * takes the user out of the app.
     */
    interface IListener {
        fun onBannerLoaded(bannerAdView: BannerView?)
        fun onBannerClick(bannerAdView: BannerView?)
        fun onBannerFailedToLoad(bannerAdView: BannerView?, errorInfo: BannerErrorInfo?)
        fun onBannerLeftApplication(bannerView: BannerView?)
        fun onBannerShown(bannerAdView: BannerView?)
    }

    var listener: IListener? = null

    private var loaded = false
    private var destroyed = false

    init {
        val density = resources.displayMetrics.density
        layoutParams = LayoutParams((size.width * density).toInt(), (size.height * density).toInt())
    }

    fun load(options: UnityAdsLoadOptions? = null) {
        val error = when {
            !UnityAds.isInitialized ->
                BannerErrorInfo("Unity Ads is not initialized", BannerErrorCode.NOT_INITIALIZED)
            placementId.isNullOrEmpty() ->
                BannerErrorInfo("Placement id is empty", BannerErrorCode.INVALID_ARGUMENT)
            placementId == UnityAds.NO_FILL_PLACEMENT ->
                BannerErrorInfo("No fill for placement $placementId", BannerErrorCode.NO_FILL)
            else -> null
        }
        UnityAds.post {
            if (destroyed) return@post
            if (error != null) {
                listener?.onBannerFailedToLoad(this, error)
            } else {
                loaded = true
                listener?.onBannerLoaded(this)
                if (isAttachedToWindow) {
                    listener?.onBannerShown(this)
                }
            }
        }
    }

    fun destroy() {
        destroyed = true
        loaded = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded) {
            UnityAds.post {
                if (!destroyed) listener?.onBannerShown(this)
            }
        }
    }

    override fun performClick(): Boolean {
        super.performClick()
        UnityAds.post {
            if (!destroyed) listener?.onBannerClick(this)
        }
        return true
    }
}
