/*
 * Parses one casId's settings JSON. The app ids, the provider list and every format's flags are
 * read once at construction, while enabled, priceSource and floors are read again on each call. A
 * format's block is the object stored under its label. A missing block reads as disabled,
 * priceSource 0, flags 0 and no floors.
 */
package com.velvovik.internal

import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.sdk.AdFormat
import org.json.JSONObject

/**
 * The mediation settings of one casId: app ids, the providers, and per format (by its label)
 * `enabled`, `floors` aligned with the providers, `flags` and `priceSource`.
 */
internal class AppSettings(private val json: JSONObject) {
    val primaryAppId: String = json.optString("primaryAppId")
    val secondaryAppId: String = json.optString("secondaryAppId")
    /**
     * The providers array is required: settings without it throw a JSONException during
     * construction.
     */
    val providers: List<MediationUnitInfo> = json.getJSONArray("providers").let { array ->
        List(array.length()) { MediationUnitInfo(array.getJSONObject(it)) }
    }
    /**
     * Indexed by each format's position in AdFormat.entries, so the array covers every format even
     * when its block is absent.
     */
    private val formatFlags = IntArray(AdFormat.entries.size) { format(AdFormat.entries[it])?.optInt("flags") ?: 0 }

    private fun format(format: AdFormat): JSONObject? = json.optJSONObject(format.label)

    fun getRemoteData(format: AdFormat): RemoteData {
        val data = format(format)
        // Every RemoteData made here shares the same providers list and flags array.
        return RemoteData(data?.optBoolean("enabled") == true, providers, data?.optInt("priceSource") ?: 0, formatFlags)
    }

    fun getFloors(format: AdFormat): FloatArray? {
        val floors = format(format)?.optJSONArray("floors") ?: return null
        return FloatArray(floors.length()) { floors.getDouble(it).toFloat() }
    }
}
