/*
 * Entry adapter for one casId. initAds reads the casId's JSON settings from the class path,
 * reports success, then asks each distinct network to initialize with those settings. loadAd
 * builds the plan of units once per format from the settings and runs the request through it.
 * Plans and loader queues live in per-format maps guarded by their own locks, and settings is
 * volatile so loads on any thread see the result of init.
 */
package com.velvovik.internal.mediation

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.AppSettings
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.content.LoaderQueue
import com.velvovik.internal.services.ServiceManager
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import org.json.JSONObject

/**
 * The adapter of source 33 for one casId: its init reads the casId's settings (`<casId>.json` on
 * the class path), and its loads run the mediation plan of the format.
 */
internal class MainAdAdapter(val casId: String) : MediationAdapterBase(), MediationAdLoaderWork {
    @Volatile
    var settings: AppSettings? = null
    private val plans = HashMap<AdFormat, AdUnitPlan?>()
    private val loaders = HashMap<AdFormat, LoaderListener>()

    override fun getLogTag(): String = "Main $casId"

    override fun getSDKVersion(): String = CAS.getSDKVersion()

    override fun initAds(request: MediationInitAdRequest) {
        val settings = try {
            // A missing resource fails the init with code 10, as does unreadable JSON or settings
            // that AppSettings rejects.
            val stream = javaClass.classLoader?.getResourceAsStream("$casId.json")
            if (stream == null) {
                request.onFailure(AdError(10, "Settings not found for $casId"))
                return
            }
            // use closes the reader, and with it the stream.
            AppSettings(JSONObject(stream.bufferedReader().use { it.readText() }))
        } catch (e: Exception) {
            request.onFailure(AdError(10, "Invalid settings of $casId: $e"))
            return
        }
        this.settings = settings
        // Success is reported before the networks are asked to initialize, since loads only need
        // settings to be set.
        request.onSuccess()
        // Each source id and net pair is handled once, however many units share it.
        for (info in settings.providers.distinctBy { it.sourceId to it.net }) {
            val adapter = ServiceManager.adapters.getAdapter(info.sourceId, info.net)
            MediationDefaults.requestInit(adapter, null, casId, info.sourceId, info.net)
                ?.apply { appSettings = settings }
                ?.initIfUsed()
        }
    }

    fun getLoaderListener(format: AdFormat): LoaderListener =
        synchronized(loaders) { loaders.getOrPut(format) { LoaderQueue() } }

    /** Runs the format's plan for the request; a disabled format fails it. */
    override fun loadAd(request: MediationAdUnitRequest) {
        // Every unit request passed here must be an AdLoadRequest, or the cast throws.
        val mainRequest = request as AdLoadRequest
        // Until initAds succeeds, settings is null and every load fails with NOT_INITIALIZED.
        val settings = settings ?: return request.onFailure(AdError.NOT_INITIALIZED)
        val plan = synchronized(plans) {
            // getOrPut treats a stored null as absent, so a format whose build returns null is
            // rebuilt on each load and fails each time.
            plans.getOrPut(request.format) {
                AdUnitBuilder.buildAdUnits(
                    request.format, casId,
                    settings.getRemoteData(request.format), settings.getFloors(request.format)
                )
            }
        }
        if (plan == null) request.onFailure(AdError(10, "${request.format.label} disabled"))
        else CASHandler.runOrPost { plan.load(mainRequest) }
    }

    /**
     * Each format's loadAd returns this adapter itself as the loader.
     */
    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader = this

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader = this

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader = this

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader = this

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader = this
}
