// Stand-in for the Monetrix SDK (com.monetrix.adsdk): only the members this library calls; not the real SDK.
//
// Rules (computed from the input; every callback is posted to the Android main thread):
// - initialize: an empty app id -> onInitFail(MonetrixError.INVALID_APP_ID, "App id is empty");
//   otherwise the SDK becomes initialized when the posted callback runs, just before onInitSuccess().
// - loading (the banner, interstitial and rewarded loaders): not initialized -> NOT_INITIALIZED;
//   empty placement id -> INVALID_REQUEST; placement id "nofill" -> NO_FILL; otherwise
//   onAdLoaded(ad). See MonetrixAd for the price and creative id of a loaded ad.
package com.monetrix.adsdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.monetrix.adsdk.api.AdLoadCallback
import com.monetrix.adsdk.api.InitConfig
import com.monetrix.adsdk.api.MonetrixAd
import com.monetrix.adsdk.api.MonetrixError

object Monetrix {

    interface InitListener {
        fun onInitSuccess()
        fun onInitFail(code: Int, message: String?)
    }

    /** The placement id that never fills, so a test can get a no-fill answer. */
    internal const val NO_FILL_PLACEMENT = "nofill"

    private var initialized = false

    /** The privacy flags last set; null until set. */
    var childFlag: Boolean? = null
        private set
    var gdprFlag: Boolean? = null
        private set
    var ccpaFlag: Boolean? = null
        private set

    @JvmStatic
    fun getSDKVersionName(): String = "1.2.0"

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    @JvmStatic
    fun initialize(context: Context, config: InitConfig, listener: InitListener) {
        if (config.appId.isEmpty()) {
            post { listener.onInitFail(MonetrixError.INVALID_APP_ID, "App id is empty") }
            return
        }
        post {
            initialized = true
            listener.onInitSuccess()
        }
    }

    @JvmStatic
    fun setDirectToChildFlag(context: Context, flag: Boolean) {
        childFlag = flag
    }

    @JvmStatic
    fun setGDPRFlag(context: Context, flag: Boolean) {
        gdprFlag = flag
    }

    @JvmStatic
    fun setCCPAFlag(context: Context, flag: Boolean) {
        ccpaFlag = flag
    }

    /** Applies the load rules shared by the three loaders; [create] makes the ad that fills. */
    internal fun load(placementId: String, callback: AdLoadCallback?, create: (String) -> MonetrixAd) {
        val error = when {
            !initialized -> MonetrixError(MonetrixError.NOT_INITIALIZED, "SDK not initialized")
            placementId.isEmpty() -> MonetrixError(MonetrixError.INVALID_REQUEST, "Empty placement id")
            placementId == NO_FILL_PLACEMENT ->
                MonetrixError(MonetrixError.NO_FILL, "No fill for placement $placementId")
            else -> null
        }
        post {
            if (error != null) {
                callback?.onAdLoadFailed(error)
            } else {
                callback?.onAdLoaded(create(placementId))
            }
        }
    }

    /** Returns the SDK to its first state (not initialized, no flags), for tests. */
    internal fun reset() {
        initialized = false
        childFlag = null
        gdprFlag = null
        ccpaFlag = null
    }

    internal fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }
}
