/*
 * Drives one mediated ad-unit request through adapter initialization, optional signal collection
 * and ad loading, and routes each outcome to callbacks held through weak references. startLoad
 * checks the adapter, info and unit id. It then either loads at once on a background thread when
 * the adapter is already initialized, or asks MediationDefaults.requestInit to initialize it, with
 * the init callbacks leading to loadAfterInit. loadAfterInit picks signal collection, a restart
 * through an AdLoader, or loadWithAdapter, which obtains a loader and runs it on an IO or main
 * thread. loadState and signalState are the shared state: a live reference means a load or signal
 * collection is still waiting for its result.
 */
package com.velvovik.internal.content

import android.content.ActivityNotFoundException
import android.util.Log

import com.velvovik.internal.CallbackHolder
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.impl.ImplDefaults
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.MediationDefaults
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.ServiceManager
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS

import java.lang.ref.WeakReference

/**
 * Subclasses implement handleRequest and must also implement the request interfaces that
 * forBannerAd, forNativeAd, forScreenAd and createLoader cast to; a subclass that lacks the
 * matching interface throws ClassCastException at the cast.
 */
abstract class AdLoadRequest(
    final override var format: AdFormat,
    casId: String
) : InitRequestBase(casId),
    MediationAdUnitRequest,
    MediationAdLoadCallback,
    MediationInitAdCallback,
    MediationAdSignalRequest {

    /**
     * Used as the fallback price of a loaded ad that reports no price, logged by loadWithAdapter,
     * and carried over by copy.
     */
    override var floor = 0.0
    /**
     * A non-null value marks a bidding load: loadWithAdapter then skips the agent path, and a
     * fallback price gets revenuePrecision 1 instead of 2.
     */
    override var bidResponse: String? = null
    /**
     * Null makes startLoad and loadAfterInit report missing info; ImplDefaults.defaultAdapter
     * makes startLoad fail at once with AdError(0).
     */
    var adapter: MediationAdapterBase? = null
    /**
     * A preset loader is read once by loadWithAdapter, which always sets this back to null.
     */
    var loader: MediationAdLoader? = null

    /**
     * Holds a weak reference, so a callback that nothing else keeps alive can be collected, and
     * its result is then handled as arriving after the request completed.
     */
    val loadState = CallbackHolder<MediationAdLoadCallback>(null)
    /**
     * Non-null while signal collection waits; loadAfterInit checks it before the load callback, so
     * signals take priority.
     */
    val signalState = CallbackHolder<MediationAdSignalCallback>(null)

    final override fun forBannerAd(): MediationBannerAdRequest = this as MediationBannerAdRequest

    final override fun forNativeAd(): MediationNativeAdRequest = this as MediationNativeAdRequest

    final override fun forScreenAd(): MediationScreenAdRequest = this as MediationScreenAdRequest

    /**
     * An empty value means unit ids come from parameters; startLoad may fill it for some source
     * ids, and getUnitId returns it only for the key "id".
     */
    final override var unitId: String = ""

    /**
     * With no load callback and no adapter this gives the format label followed by " > (Adapter
     * not set)".
     */
    final override fun getLogTag(): String {
        val unit: DebugUnit? = getLoadCallback()
        return StringBuilder().append(unit?.logTag ?: format.label)
            .append(" > ").append(adapter?.logTag ?: "(Adapter not set)")
            .toString()
    }

    /**
     * Forwards this request, not the one passed in, together with the loader.
     */
    final override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {
        getLoadCallback()?.onAdLoadBegin(this, loader)
    }

    /**
     * InitRequestBase.onFailure is named explicitly, so it does not come back to this class's
     * onFailure override. The signal callback hears of the failure before the load callback, and
     * exceptions thrown by either are logged and not rethrown.
     */
    final override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        super<InitRequestBase>.onFailure(error)
        val callback = getLoadCallback()
        val signalCallback = signalState.ref?.get()
        if (signalCallback == null && callback == null) {
            Log.println(
                Log.ERROR,
                "CAS.AI",
                "$logTag: Ad load failure after request completed."
            )
            return
        }
        // Only an error with code 2 leaves the load callback registered, so a later success or
        // failure can still reach it. Any other code ends the load, before the callback hears of
        // it, so a callback that loads this request again keeps its new load.
        if (error.code != 2) setLoadCallback(null)
        if (signalCallback != null) {
            // Cleared before the call, so a signal callback that starts a new collection keeps its
            // new registration.
            signalState.ref = null
            try {
                signalCallback.onSignalAdFailure(error)
            } catch (e: Throwable) {
                ErrorLogger.log(e, StringBuilder("\n"), StringBuilder("$logTag: Signal failure"), Log.ERROR, "CAS.AI")
            }
        }
        if (callback != null) {
            try {
                callback.onAdLoadFailure(request, error)
            } catch (e: Throwable) {
                ErrorLogger.log(e, StringBuilder("\n"), StringBuilder("$logTag: Load failure"), Log.ERROR, "CAS.AI")
            }
        }
    }

    final override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        // Stops the pending job, such as a timeout, before the result is handled.
        cancelJob()
        val callback = getLoadCallback()
        if (callback == null) {
            Log.println(
                Log.ERROR,
                "CAS.AI",
                "$logTag > ${ad.sourceName}: Ad loaded after request completed. Ad destroying cause request callback not set."
            )
            // A loaded ad that no callback can take is destroyed on the main thread, so it is not
            // leaked.
            CASHandler.main { destroyAd(ad, this) }
            return
        }

        applyAdInfo(ad)

        // Fallback price for a non-bid ad that reports no price while its precision is nonzero.
        // With floor 1.5 and no bidResponse, the ad gets costPerMille 1.5 and precision 2; with a
        // bidResponse it gets precision 1.
        if (ad.costPerMille == 0.0 && ad.revenuePrecision != 0
            && ad !is MediationAdBid && ad is MediationAdBase
        ) {
            ad.costPerMille = floor
            ad.revenuePrecision = if (bidResponse == null) 2 else 1
        }

        // Elapsed time shows 0 when startTime was never set.
        if (CAS.settings.debugMode) {
            Log.println(
                Log.DEBUG, "CAS.AI", "$logTag > ${ad.sourceName}: " +
                        (if (ad is MediationAdBid) "Bid " else "Content loaded ") +
                        "$" + ServiceManager.formatForPrice.format(ad.costPerMille) +
                        " [${if (startTime > 0) System.currentTimeMillis() - startTime else 0} ms]"
            )
        }

        // Clearing the callback before delivery makes any later result count as arriving after
        // completion, and keeps a callback that the delivery sets again for a new load.
        setLoadCallback(null)
        // Unlike the failure path, this delivery is not wrapped in try, so an exception from the
        // callback reaches the code that reported the ad.
        callback.onAdLoadSuccess(this, ad)
    }

    /**
     * Failures reported through the InitRequestBase route take the same path as load failures.
     */
    final override fun onFailure(error: AdError) {
        onAdLoadFailure(this, error)
    }

    final override fun onInitAdFailure(error: AdError) {
        val adapter = adapter
        // A main adapter that reports an init failure but is already initialized is treated as a
        // success, and the load goes on.
        if (adapter is MainAdAdapter && adapter.isInitialized()) {
            onInitAdSuccess()
            return
        }
        onAdLoadFailure(this, error)
    }

    final override fun onInitAdSuccess() {
        // loadAfterInitAsync turns any exception from loading into a load failure.
        CASHandler.runOrPost { loadAfterInitAsync(this) }
    }

    final override fun onSuccess(signalsData: String) {
        // Stops the pending job, such as the 3 second signal timeout set by collectSignals.
        cancelJob()
        val callback = signalState.ref?.get()
        if (callback == null) {
            Log.println(
                Log.WARN, "CAS.AI",
                "$logTag: Collect signals success but callback is not set"
            )
            return
        }
        // Cleared before delivery, so a later success or timeout finds no callback and only logs.
        signalState.ref = null
        if (CAS.settings.debugMode) {
            Log.println(
                Log.DEBUG, "CAS.AI", "$logTag: Signals [" +
                        (if (startTime > 0) System.currentTimeMillis() - startTime else 0) +
                        " ms]: $signalsData"
            )
        }

        try {
            callback.onSignalAdSuccess(signalsData)
        } catch (e: Throwable) {
            ErrorLogger.log(e, StringBuilder("\n"), StringBuilder("$logTag: Signal success"), Log.ERROR, "CAS.AI")
        }
    }

    fun getLoadCallback(): MediationAdLoadCallback? = loadState.ref?.get()

    fun startLoad() {
        val info = info
        val adapter = adapter
        if (adapter == null || info == null) {
            // The failure message records which of the adapter and the info is missing.
            reportMissingInfo()
        } else if (adapter === ImplDefaults.defaultAdapter) {
            onAdLoadFailure(this, AdError(0))
        } else {
            // Unit id checks run only for non-main adapters when no unit id is set; info must be a
            // MediationUnitInfo here, since the cast sits outside the try below.
            if (unitId.isEmpty() && adapter !is MainAdAdapter) {
                val adInfo = info as MediationUnitInfo
                // Each source id names the parameter that must be present; a missing parameter
                // fails with AdError(10), whose message names the key "id" even when source 23
                // lacks "unit". For source 5, a label of "Core" requires "id" even when "zoneID"
                // is set.
                when (adInfo.sourceId) {
                    0 -> if (adInfo.findRequestParam(this, "AdUnit") == null
                        && adInfo.findRequestParam(this, "id") == null
                    ) {
                        onAdLoadFailure(this, newMissId("id"))
                        return
                    }
                    1, 4, 10 -> if (adInfo.findRequestParam(this, "PlacementID") == null
                        && adInfo.findRequestParam(this, "id") == null
                    ) {
                        onAdLoadFailure(this, newMissId("id"))
                        return
                    }
                    // These source ids take the unit id from the label without any check.
                    2, 13, 31 -> unitId = adInfo.label
                    5 -> if ((adInfo.label == "Core" || adInfo.findRequestParam(this, "zoneID") == null)
                        && adInfo.findRequestParam(this, "id") == null
                    ) {
                        onAdLoadFailure(this, newMissId("id"))
                        return
                    }
                    // Source 7 uses the "id" string parameter, or the label when that parameter is
                    // absent.
                    7 -> unitId = adInfo.getStrParameter("id") ?: adInfo.label
                    23 -> if (adInfo.findRequestParam(this, "unit") == null) {
                        onAdLoadFailure(this, newMissId("id"))
                        return
                    }
                    else -> if (adInfo.findRequestParam(this, "id") == null) {
                        onAdLoadFailure(this, newMissId("id"))
                        return
                    }
                }
            }

            try {
                // Initialized adapters on a background thread load right away. Otherwise
                // requestInit is used, and only a non-null result receives this request's info and
                // params before buildAndInit; a null result leads to nothing further here.
                if (!CASHandler.isMainThread() && adapter.isInitialized()) {
                    // Adapter is already initialized, so the ad is loaded on the current background thread
                    loadAfterInit()
                } else MediationDefaults.requestInit(
                    adapter,
                    this,
                    casId,
                    info.sourceId,
                    info.net
                )?.run {
                    this.info = info
                    params = this@AdLoadRequest.params
                    buildAndInit()
                }
            } catch (e: Throwable) {
                // Exceptions from either branch, including a direct load, become load failures.
                onAdLoadFailure(
                    this,
                    ExceptionAdError("Initialize adapter exception", e)
                )
            }
        }
    }

    /**
     * Code 10 with a message naming the format label and the missing key.
     */
    private fun newMissId(key: String) = AdError(10, "Required ${format.label} Unit Id not set for key '$key'")

    fun reportMissingInfo() {
        // The Error is created here so the reported failure carries this call's stack trace.
        val exception = Error()
        onAdLoadFailure(
            this,
            ExceptionAdError(
                "Not set required info to load ad: Adapter(${adapter == null}) Data(${info == null}) ",
                exception
            )
        )
    }

    /**
     * handleRequest runs first, and the explicit fields then overwrite whatever it set. Callbacks,
     * the preset loader and startTime are not carried over, so the copy starts idle.
     */
    fun copy(): AdLoadRequest {
        return MediationDefaults.createContent(format, casId).also {
            it.handleRequest(this)
            it.unitId = unitId
            it.info = info
            it.adapter = adapter
            it.bidResponse = bidResponse
            it.floor = floor
            it.params = params
        }
    }

    open fun canLoad(request: AdLoadRequest) = true

    /**
     * A set unitId answers only the key "id". Any other key is looked up as the format field, "_"
     * and the key, so key "zoneID" becomes "<field>_zoneID", with "mrec" appended for MREC when
     * isMrec is true. An empty or missing value returns null and, if reportError is set, also
     * fails the load.
     */
    final override fun getUnitId(key: String, reportError: Boolean, isMrec: Boolean): String? {
        var id: String? = null
        if (unitId.isNotEmpty() && key == "id") {
            id = unitId
        } else {
            var path = format.field + "_" + key
            if (isMrec && format == AdFormat.MREC) path += "mrec"
            id = getParameter(path)?.toString()
        }

        if (id == null || id.isEmpty()) {
            if (reportError) onAdLoadFailure(this, newMissId(key))
            return null
        }
        return id
    }

    fun setLoadCallback(callback: MediationAdLoadCallback?) {
        // Passing null clears the registration, which is how a result is marked as delivered.
        loadState.ref = callback?.let { WeakReference(it) }
    }

    fun collectSignals(adapter: MediationAdapterBase, callback: MediationAdSignalCallback) {
        signalState.ref = WeakReference(callback)
        // Resets the start time that the success log measures from.
        startTime = System.currentTimeMillis()
        if (CAS.settings.debugMode) Log.println(
            Log.DEBUG, "CAS.AI", "$logTag: Collect signals {$unitId}"
        )
        try {
            adapter.collectSignals(this)
            // The adapter may answer during collectSignals and clear the callback; a timeout is
            // posted only if the callback is still waiting.
            if (signalState.ref?.get() != null) {
                // Schedule a timeout in case the adapter does not respond within 3 seconds
                cancelJob()
                // Any earlier job is cancelled first, so only one timeout is pending; this request
                // itself is posted to run after 3000 ms.
                CASHandler.post(3000, this)
            }
        } catch (e: ActivityNotFoundException) {
            onAdLoadFailure(this, AdError(0, "Required context (Activity) not found"))
        } catch (e: Throwable) {
            onAdLoadFailure(this, ExceptionAdError("Collect signals exception", e))
        }
    }

    fun loadWithAdapter(adapter: MediationAdapterBase, callback: MediationAdLoadCallback) {
        if (CAS.settings.debugMode)
            Log.println(
                Log.DEBUG, "CAS.AI", "$logTag: "
                        + "Load Ad {$unitId; $" + ServiceManager.formatForPrice.format(floor) + "; " +
                        (if (bidResponse != null) (bidResponse!!.take(50) + "...") else "") +
                        "}"
            )

        // Registered before the loader is chosen, so failures raised while creating it reach this
        // callback.
        setLoadCallback(callback)
        startTime = System.currentTimeMillis()

        // Choice order: a preset work or UI loader, then a legacy agent from a MediationAdapter,
        // then createLoader when the result is null. For an adapter that is not a
        // MediationAdapter, a preset loader of any other kind is used as it is.
        val content: MediationAdLoader? = let {
            val presetLoader = loader
            loader = null
            if (presetLoader != null &&
                (presetLoader is MediationAdLoaderWork || presetLoader is MediationAdLoaderUI)
            ) {
                if (CAS.settings.debugMode) Log.println(
                    Log.VERBOSE, "CAS.AI",
                    "$logTag: Loader overridden to $presetLoader"
                )
                presetLoader
            } else if (adapter is MediationAdapter) {
                var agent: MediationAgent? = null
                val info = info
                // Agents are created only without a bidResponse; NotImplementedError and other
                // failures leave the agent null, and createLoader is then used.
                if (bidResponse == null && info != null) {
                    try {
                        when (format) {
                            // Banner and leaderboard use the requested banner size, while MREC
                            // always uses the medium rectangle size.
                            AdFormat.BANNER, AdFormat.LEADERBOARD -> agent = adapter.initBanner(
                                info,
                                (this as MediationBannerAdRequest).adSize
                            )
                            AdFormat.INTERSTITIAL -> agent = adapter.initInterstitial(info)
                            AdFormat.REWARDED -> agent = adapter.initRewarded(info)
                            AdFormat.MREC -> agent = adapter.initBanner(info, AdSize.MEDIUM_RECTANGLE)
                            else -> {}
                        }
                    } catch (e: NotImplementedError) {
                        // Ignore
                    } catch (e: Throwable) {
                        if (CAS.settings.debugMode) Log.println(
                            Log.DEBUG, "CAS.AI",
                            "$logTag: (Obsolete) Create agent failed: $e"
                        )
                    }
                }

                agent
            } else presetLoader
        } ?: try {
            // A failure here ends the load; createLoader may also report a failure itself and
            // return null.
            createLoader(adapter)
        } catch (e: ActivityNotFoundException) {
            onAdLoadFailure(this, AdError(0, "Required context (Activity) not found"))
            return
        } catch (e: Throwable) {
            onAdLoadFailure(this, ExceptionAdError("Adapter loader exception", e))
            return
        }

        // After a failure the callback is usually already cleared (every code except 2), so no
        // begin event follows it.
        getLoadCallback()?.onAdLoadBegin(this, content)

        // A null loader means loading is driven elsewhere, or has already failed.
        if (content == null) return

        if (content is MediationAdBase) {
            applyAdInfo(content)
        }

        // A loader that is both a work and a UI loader is run on both threads.
        if (content is MediationAdLoaderWork) {
            CASHandler.postIO { runLoaderWork(content, this) }
        }

        if (content is MediationAdLoaderUI) {
            CASHandler.main { runLoaderUI(content, this) }
        }
    }

    /**
     * Format values 0, 5 and 6 all load through the banner request interface; any other unlisted
     * value fails the load with code 10 and returns null.
     */
    open fun createLoader(adapter: MediationAdapterBase): MediationAdLoader? {
        return when (format.value) {
            0, 5, 6 -> adapter.loadAd(this as MediationBannerAdRequest)
            1 -> adapter.loadAd(this as MediationInterstitialAdRequest)
            2 -> adapter.loadAd(this as MediationRewardedAdRequest)
            3 -> adapter.loadAd(this as MediationAppOpenAdRequest)
            4 -> adapter.loadAd(this as MediationNativeAdRequest)
            else -> {
                onAdLoadFailure(
                    this,
                    AdError(10, "Format not implemented")
                )
                null
            }
        }
    }

    fun applyAdInfo(ad: MediationAd) {
        // Only an empty unit id on the ad is filled; an id the ad already has is kept.
        if (ad.unitId.isEmpty() && ad is MediationAdBase) {
            ad.unitId = unitId
        }

        // Source id 33 is replaced with the info's source id, and the source name is taken from
        // info.net only when that id is 32.
        if (ad.sourceId == 33) {
            val sourceInfo = info
            if (sourceInfo != null && ad is MediationAdBase) {
                ad.sourceId = sourceInfo.sourceId
                if (sourceInfo.sourceId == 32) {
                    ad.sourceName = sourceInfo.net
                }
            }
        }
    }

    companion object {
        fun loadAfterInitAsync(request: AdLoadRequest) {
            try {
                request.loadAfterInit()
            } catch (e: Throwable) {
                request.onAdLoadFailure(
                    request,
                    ExceptionAdError("After adapter initialized", e)
                )
            }
        }

        /**
         * Runs a UI loader, turning a missing Activity into AdError(0) and any other exception
         * into a load failure.
         */
        fun runLoaderUI(content: MediationAdLoaderUI, request: AdLoadRequest) {
            try {
                content.loadAdUI(request)
            } catch (e: ActivityNotFoundException) {
                request.onAdLoadFailure(
                    request,
                    AdError(0, "Required context (Activity) not found")
                )
            } catch (e: Throwable) {
                request.onAdLoadFailure(request, ExceptionAdError("Loader UI exception", e))
            }
        }

        /**
         * Same handling as runLoaderUI, for loaders run off the main thread.
         */
        fun runLoaderWork(content: MediationAdLoaderWork, request: AdLoadRequest) {
            try {
                content.loadAd(request)
            } catch (e: ActivityNotFoundException) {
                request.onAdLoadFailure(
                    request,
                    AdError(0, "Required context (Activity) not found")
                )
            } catch (e: Throwable) {
                request.onAdLoadFailure(request, ExceptionAdError("Loader Work exception", e))
            }
        }

        fun destroyAd(ad: MediationAd, request: AdLoadRequest) {
            try {
                // Errors from destroy are logged at warning level and otherwise ignored.
                ad.destroy()
            } catch (e: Throwable) {
                ErrorLogger.log(
                    e,
                    StringBuilder("\n"),
                    StringBuilder("${request.logTag} > ${ad.sourceName}: On Destroy"),
                    Log.WARN,
                    "CAS.AI"
                )
            }
        }
    }

    fun loadAfterInit() {
        val adapter = adapter
        if (adapter == null) {
            reportMissingInfo()
            return
        }

        // A waiting signal collection takes priority over the load, and the load callback is left
        // untouched.
        val signalCallback = signalState.ref?.get()
        if (signalCallback != null) {
            collectSignals(adapter, signalCallback)
            return
        }

        // Without a load callback there is no one to report to, so nothing is loaded.
        val callback = getLoadCallback() ?: return
        if (adapter is MainAdAdapter && callback is AdLoader && callback.restartAfterInit) {
            if (CAS.settings.debugMode) Log.println(
                Log.VERBOSE, "CAS.AI",
                "${callback.logTag}: Restart load process after Main adapter initialized"
            )
            // The AdLoader takes the main adapter, and the callback is registered again so the
            // restarted startLoad reports to it.
            callback.attachMainAdapter(adapter)
            setLoadCallback(callback)
            startLoad()
        } else loadWithAdapter(adapter, callback)
    }

    /**
     * copy passes the source request here before overwriting its own fields.
     */
    abstract fun handleRequest(request: MediationAdUnitRequest)
}
