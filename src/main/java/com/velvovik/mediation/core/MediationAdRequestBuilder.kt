package com.velvovik.mediation.core

import android.content.Context

import com.velvovik.mediation.MediationAdapter
import com.cleversolutions.ads.AdSize

import org.json.JSONException

/**
 * The Ad request data builder to request Ad from network.
 */
interface MediationAdRequestBuilder {

    /**
     * Set Ad size for request. Using in Banner ad type.
     */
    fun setAdSize(value: AdSize?): MediationAdRequestBuilder

    /**
     * Set minimum acceptable eCPM for Ad response.
     */
    fun setFloor(value: Double): MediationAdRequestBuilder

    /**
     * Set Mute value for Ad video.
     */
    fun setVideoMuted(value: Boolean): MediationAdRequestBuilder

    /**
     * Set view placement for ad choice icon.
     */
    fun setAdChoicesPlacement(value: Int): MediationAdRequestBuilder

    /**
     * Set unit ID value for the given key.
     */
    fun setUnitId(key: String, value: String?): MediationAdRequestBuilder

    /**
     * Set additional data for Ad response.
     */
    fun setParameter(key: String, value: Any?): MediationAdRequestBuilder

    /**
     * AdMarkup for using in bid request.
     */
    fun setAdMarkup(value: String?): MediationAdRequestBuilder

    /**
     * Set execute Adapter for the Ad request.
     */
    fun setAdapter(adapter: MediationAdapter?): MediationAdRequestBuilder

    /**
     * Build the Ad request and start loading the Ad.
     */
    fun buildAndLoadAd(context: Context, callback: MediationAdLoadCallback): MediationAdRequest

    /**
     * Build the request and start collecting the bidding information.
     */
    @Throws(JSONException::class)
    fun buildAndCollectSignals(callback: MediationAdSignalCallback)

}
