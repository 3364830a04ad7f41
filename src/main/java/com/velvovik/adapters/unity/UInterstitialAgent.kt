/*
 * Loads and shows Unity Ads full-screen ads through the static UnityAds API, with this agent
 * acting as both the load and the show listener. A load runs on the main thread and uses a fresh
 * UUID as its object id. Show callbacks become shown, clicked, completed, closed and
 * failed-to-show events for the mediation layer.
 */
package com.velvovik.adapters.unity

import android.app.Activity
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.MediationAgent
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsLoadOptions
import java.util.UUID

class UInterstitialAgent(placementId: String) : MediationAgent(placementId),
    IUnityAdsLoadListener, IUnityAdsShowListener {

    override fun onRequestMainThread() {
        creativeIdentifier = UUID.randomUUID().toString()
        val loadOptions = UnityAdsLoadOptions()
        loadOptions.setObjectId(creativeIdentifier)

        UnityAds.load(getPlacementId(), loadOptions, this)
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd(activity: Activity?) {
        UnityAds.show(activity, getPlacementId(), null, this)
    }

    override fun onUnityAdsAdLoaded(placementId: String?) {
        onAdLoaded()
    }

    override fun onUnityAdsFailedToLoad(
        placementId: String?,
        error: UnityAds.UnityAdsLoadError?,
        message: String?
    ) {
        // NO_FILL and TIMEOUT map to the matching AdError codes, and an initialization failure
        // gets a fixed message. Other errors pass the SDK message through.
        when {
            error == UnityAds.UnityAdsLoadError.NO_FILL -> onAdFailedToLoad(AdError.NO_FILL.code)
            error == UnityAds.UnityAdsLoadError.INVALID_ARGUMENT -> onAdFailedToLoad(
                message,
                10
            )
            error == UnityAds.UnityAdsLoadError.INITIALIZE_FAILED -> onAdFailedToLoad("Not initialized", 0)
            error == UnityAds.UnityAdsLoadError.TIMEOUT -> onAdFailedToLoad(AdError.NO_CONNECTION.code)
            else -> onAdFailedToLoad(message, 0)
        }
    }

    override fun onUnityAdsShowStart(placementId: String?) {
        onAdShown()
    }

    override fun onUnityAdsShowClick(placementId: String?) {
        onAdClicked()
    }

    override fun onUnityAdsShowComplete(
        placementId: String?,
        state: UnityAds.UnityAdsShowCompletionState?
    ) {
        // Completion is reported only for the COMPLETED state, but the close event follows in
        // every case, so a skipped ad closes without a completion.
        if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
            onAdCompleted()
        }
        onAdClosed()
    }

    override fun onUnityAdsShowFailure(
        placementId: String?,
        error: UnityAds.UnityAdsShowError?,
        message: String?
    ) {
        // A failure for another placement, or one with no error or no message, is dropped.
        if (placementId != getPlacementId() || error == null || message == null) {
            return
        }
        // TIMEOUT and INTERNAL_ERROR are never reported. NO_CONNECTION is reported as an Error,
        // and any other error as an Exception unless its message contains "Show Invocation
        // Timeout".
        if (error != UnityAds.UnityAdsShowError.TIMEOUT && error != UnityAds.UnityAdsShowError.INTERNAL_ERROR) {
            if (error == UnityAds.UnityAdsShowError.NO_CONNECTION) {
                onAdFailedToShow(Error(message)) // Network not available
            } else {
                if (!message.contains("Show Invocation Timeout")) {
                    onAdFailedToShow(Exception(message))
                }
            }
        }
    }
}
