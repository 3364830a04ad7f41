/*
 * Holds one mediation network entry (source id, network name, label, raw settings string, level)
 * and serves it through the MediationInfo accessors. The settings string is parsed into a map only
 * when a parameter is first needed, and freeMemory drops that map so the next lookup parses it
 * again. Each parameter-reading method calls parseSettings before deferring to the base lookup, so
 * it relies on that step having run. findRequestParam builds format-specific keys and writes the
 * found unit id, and sometimes a switched format, back into the AdLoadRequest.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.AppSettings
import com.velvovik.internal.JsonUtils
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.content.MediationParams
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationSettings
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import org.json.JSONObject
import org.json.JSONTokener

internal class MediationUnitInfo(
    @JvmField val sourceId: Int,
    @JvmField val net: String,
    @JvmField val label: String = "",
    @JvmField val settings: String = "",
    @JvmField val lvl: Int = 0
) : MediationParams(null),
    MediationInfo {

    /**
     * Missing "net", "label" or "settings" become empty strings and a missing "lvl" becomes 0; the
     * source id is then resolved from the net name by the secondary constructor.
     */
    constructor(json: JSONObject) : this(
        json.optString("net"),
        json.optString("label"),
        json.optString("settings"),
        json.optInt("lvl", 0)
    )

    constructor(net: String, label: String, settings: String, lvl: Int) :
            this(AdNetwork.getAdapterId(net), net, label, settings, lvl)

    override fun freeMemory() {
        parsedSettings = null
    }

    /**
     * Example: net "abc" with label "" gives "abc", with label "2" gives "abc_2".
     */
    override fun getIdentifier(): String = if (label.isEmpty()) net else net + "_" + label

    override fun getLabel(): String = label

    override fun getLvl(): Int = lvl

    override fun getNet(): String = net

    override fun getParameter(key: String): Any? {
        parseSettings()
        return super.getParameter(key)
    }

    override fun getParameterKeys(): MutableSet<String> {
        parseSettings()
        return super.getParameterKeys()
    }

    override fun getSettings(): String = settings

    override fun getSourceId(): Int = sourceId

    override fun getUnitLabel(): String = label

    // Type flags: 1 banner, 2 interstitial, 4 rewarded, 8 native, 64 app open
    override fun key(
        name: String, type: Int,
        size: AdSize?, allowMrec: Boolean, allowLeader: Boolean
    ): String? {
        // Banner keys are chosen in order: MREC when allowed and height is above 249, leaderboard
        // when allowed with height above 89 and full leaderboard width, plain above 49, otherwise
        // null; e.g. name "n", height 250, allowMrec true gives "banner_nMREC", and with both
        // flags false gives "banner_n".
        when (type) {
            1 -> {
                return when {
                    size == null -> null
                    allowMrec && size.height > 249 ->
                        "banner_" + name + "MREC"
                    allowLeader && size.height > 89 &&
                            size.width >= AdSize.LEADERBOARD.width ->
                        "banner_" + name + "LEAD"
                    size.height > 49 -> "banner_$name"
                    else -> null
                }
            }
            2 -> return "inter_$name"
            4 -> return "reward_$name"
            64 -> return "appopen_$name"
            // The combined value 9 (banner and native bits) reaches the else branch and yields a
            // "banner_native_" key; any other unlisted type gives null.
            8 -> return "native_$name"
            else -> return if ((type and 8) == 8 && (type and 8.inv()) == 1) "banner_native_$name" else null
        }
    }

    override fun readSettings(): MediationSettings {
        parseSettings()
        return MediationSettings(parsedSettings ?: emptyMap())
    }

    override fun toString(): String = getIdentifier()

    /**
     * Returns at once when a map is already held; an empty string or a top-level JSON value that
     * is not an object leaves it null, so every later call parses again, and malformed JSON makes
     * nextValue throw.
     */
    fun parseSettings() {
        if (parsedSettings != null) return
        val json = if (settings.isEmpty()) null else JSONTokener(settings).nextValue()
        parsedSettings = if (json is JSONObject) JsonUtils.toMap(json) else null
    }

    /**
     * Ids 0 and 5 read only from AppSettings and give "" when it is null; ids 1, 4 and 10 try one
     * named setting and fall back to "appid" when it is absent; all other ids use "appid"
     * directly.
     */
    fun getAppId(appSettings: AppSettings?): String {
        if (sourceId == 0) {
            return appSettings?.primaryAppId ?: ""
        }
        if (sourceId == 1) {
            parseSettings()
            super.getParameter("ApplicationID")?.let { return it.toString() }
        } else if (sourceId == 4) {
            parseSettings()
            super.getParameter("GameID")?.let { return it.toString() }
        } else if (sourceId == 5) {
            return appSettings?.secondaryAppId ?: ""
        } else if (sourceId == 10) {
            parseSettings()
            super.getParameter("AccountID")?.let { return it.toString() }
        }
        return getStrParameter("appid") ?: ""
    }

    fun hasRequestParam(request: AdLoadRequest): Boolean {
        val rtbKey = if (sourceId == 23) "unit" else "rtb"
        return findRequestParam(request, rtbKey) != null
    }

    /**
     * For ad-view formats a native unit is looked up first; with field names F and N and key "rtb"
     * the keys are "F_N_rtb", then "F_Nid", and a hit switches request.format to NATIVE.
     */
    fun findRequestParam(request: AdLoadRequest, key: String): String? {
        val format = request.format
        if (format.isAdView) {
            val nativePrefix = format.field + "_" + AdFormat.NATIVE.field
            val nativeKey = nativePrefix + "_" + key
            parseSettings()
            var nativeAdUnit = super.getParameter(nativeKey)
            if (nativeAdUnit == null) {
                val oldNativeKey = nativePrefix + "id"
                parseSettings()
                nativeAdUnit = super.getParameter(oldNativeKey)
            }
            if (nativeAdUnit != null) {
                request.format = AdFormat.NATIVE
                return nativeAdUnit.toString().also { request.unitId = it }
            }
        }
        // For MREC requests from the listed source ids the key gains "mrec", so "rtb" becomes a
        // lookup of "F_rtbmrec".
        val mrecKey = if (
            format == AdFormat.MREC && (sourceId == 1 || sourceId == 6 || sourceId == 11 ||
                    sourceId == 16 || sourceId == 22 || sourceId == 24 ||
                    sourceId == 19 || sourceId == 20)
        ) key + "mrec" else key

        val bannerKey = format.field + "_" + mrecKey
        parseSettings()
        val unitId = super.getParameter(bannerKey)
        // A hit is also stored in request.unitId; a miss leaves the request unchanged.
        return if (unitId == null) null
        else unitId.toString().also { request.unitId = it }
    }
}
