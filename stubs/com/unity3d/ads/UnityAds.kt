// Stand-in for the Unity Ads SDK (com.unity3d.ads): only the members this library calls; not the real SDK.
//
// Rules (computed from the input; every callback is posted to the Android main thread):
// - initialize: an empty game id fails with INVALID_ARGUMENT; otherwise the SDK becomes initialized
//   when the posted callback runs, just before onInitializationComplete().
// - load: not initialized -> INITIALIZE_FAILED; null or empty placement id -> INVALID_ARGUMENT;
//   placement id "nofill" -> NO_FILL; otherwise onUnityAdsAdLoaded(placementId).
// - show: a placement that was loaded (and not shown since) reports onUnityAdsShowStart, then
//   onUnityAdsShowComplete(COMPLETED): the stand-in plays the ad to the end. Each load allows one
//   show; any other show reports onUnityAdsShowFailure(NOT_READY, "Placement not ready").
package com.unity3d.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object UnityAds {

    enum class UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT }

    enum class UnityAdsLoadError { INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT }

    enum class UnityAdsShowError { NOT_READY, NO_CONNECTION, INTERNAL_ERROR, TIMEOUT }

    enum class UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    /** The placement id that never fills, so a test can get a no-fill answer. */
    internal const val NO_FILL_PLACEMENT = "nofill"

    /**
     * The version here is a fixed string, while the real SDK reports the version of the SDK
     * actually in use.
     */
    @JvmStatic
    val version: String = "4.0.0"

    @JvmStatic
    var isInitialized: Boolean = false
        private set

    /** Placements loaded and not yet shown. Only touched on the main thread. */
    private val loadedPlacements = mutableSetOf<String>()

    /**
     * The testMode flag is ignored here, while the real SDK serves test ads when it is true.
     */
    @JvmStatic
    fun initialize(
        context: Context,
        gameId: String,
        testMode: Boolean,
        listener: IUnityAdsInitializationListener?
    ) {
        if (gameId.isEmpty()) {
            post {
                listener?.onInitializationFailed(
                    UnityAdsInitializationError.INVALID_ARGUMENT,
                    "Game id is empty"
                )
            }
            return
        }
        post {
            isInitialized = true
            listener?.onInitializationComplete()
        }
    }

    @JvmStatic
    fun load(placementId: String?, options: UnityAdsLoadOptions?, listener: IUnityAdsLoadListener?) {
        val initialized = isInitialized
        post {
            when {
                !initialized -> listener?.onUnityAdsFailedToLoad(
                    placementId, UnityAdsLoadError.INITIALIZE_FAILED, "Unity Ads is not initialized"
                )
                placementId.isNullOrEmpty() -> listener?.onUnityAdsFailedToLoad(
                    placementId, UnityAdsLoadError.INVALID_ARGUMENT, "Placement id is empty"
                )
                placementId == NO_FILL_PLACEMENT -> listener?.onUnityAdsFailedToLoad(
                    placementId, UnityAdsLoadError.NO_FILL, "No fill for placement $placementId"
                )
                else -> {
                    loadedPlacements.add(placementId)
                    listener?.onUnityAdsAdLoaded(placementId)
                }
            }
        }
    }

    /**
     * The activity and options are ignored here and nothing is displayed, while the real SDK opens
     * the full screen ad from the given activity.
     */
    @JvmStatic
    fun show(
        activity: Activity?,
        placementId: String?,
        options: UnityAdsShowOptions?,
        listener: IUnityAdsShowListener?
    ) {
        // Taken out at once, so a second show of the same load fails even before the first plays.
        val ready = placementId != null && loadedPlacements.remove(placementId)
        post {
            if (ready) {
                listener?.onUnityAdsShowStart(placementId)
                listener?.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED)
            } else {
                listener?.onUnityAdsShowFailure(
                    placementId, UnityAdsShowError.NOT_READY, "Placement not ready"
                )
            }
        }
    }

    /** Returns the SDK to its first state (not initialized, nothing loaded), for tests. */
    internal fun reset() {
        isInitialized = false
        loadedPlacements.clear()
    }

    internal fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }
}
