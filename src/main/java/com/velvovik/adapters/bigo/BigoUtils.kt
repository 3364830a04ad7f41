/*
 * Builds the mediation extension string that is handed to Bigo for a request, and converts Bigo
 * error codes into CAS AdError values. The JSON version is built on first use and kept in a field.
 */
package com.velvovik.adapters.bigo

import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import org.json.JSONStringer

object BigoUtils {

    /**
     * Holds the JSON built by the first call that has no mediation_ext parameter; later calls
     * return it unchanged.
     */
    private var cachedMediationExt = ""

    @JvmStatic
    fun MediationAdUnitRequest.getMediationExt(): String {
        // A request parameter named mediation_ext takes priority over the cached JSON, and any
        // object type is accepted through toString.
        getParameter("mediation_ext")?.let {
            return it.toString()
        }
        if (cachedMediationExt.isEmpty()) {
            val json = JSONStringer()
            json.`object`().key("mediationName").value("cas")
                .key("mediationVersion").value(CAS.getSDKVersion())
                .key("adapterVersion").value("0.4.0-beta7")
                .endObject()
            cachedMediationExt = json.toString()
        }
        return cachedMediationExt
    }

    @JvmStatic
    fun sg.bigo.ads.api.AdError.toAdError(): AdError {
        // Codes not listed fall to code 0. The grouped codes from 1001 to 1100 all map to code 10.
        // Both keep Bigo's message.
        return when (code) {
            1003 -> AdError.NO_CONNECTION
            1004 -> AdError.NO_FILL
            1011, 1025 -> AdError.NO_CONNECTION
            2000 -> AdError.EXPIRED
            1017 -> AdError.REACHED_CAP
            1001,
            1002,
            1007,
            1013,
            1014,
            1015,
            1016,
            1019,
            1100 -> AdError(10, message)
            else -> AdError(0, message)
        }
    }
}
