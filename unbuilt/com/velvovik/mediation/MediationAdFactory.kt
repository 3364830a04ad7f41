/*
 * Exposes factory entry points for request builders, chosen by ad format, and for adapters, chosen
 * by network id.
 */
package com.velvovik.mediation

import com.velvovik.internal.content.zt
import com.velvovik.internal.mediation.zs
import com.velvovik.internal.services.zl
import com.velvovik.mediation.core.MediationAdRequestBuilder
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdNetwork

@Suppress("unused")
object MediationAdFactory {

    fun buildRequest(format: AdFormat): MediationAdRequestBuilder {
        return zt(format)
    }

    fun getAdapter(id: Int): MediationAdapter {
        // Reads zs.zz so that zs is initialized before the lookup
        zs.zz
        // The numeric id is turned into an adapter name before the lookup.
        return zl.zr.zz(null, AdNetwork.getAdapterName(id))
    }
}
