/*
 * Supplies the Mediation object that identifies CAS to Chartboost, and translates Chartboost cache
 * and show errors into CAS AdError values. Every function is a JvmStatic extension.
 */
package com.velvovik.adapters.chartboost

import com.chartboost.sdk.Mediation
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.ShowError
import com.velvovik.mediation.core.MediationAdRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

object ChartboostUtils {

    /**
     * Built once when the object initialises, using the SDK version known at that moment.
     */
    private val defaultMediation = Mediation("CAS", CAS.getSDKVersion(), "0.4.0-beta7")

    /**
     * A Mediation object stored under cas_mediation_obj is used in its place. A missing value or
     * one of another type falls back to the default.
     */
    @JvmStatic
    fun MediationAdRequest.getMediation(): Mediation = getParameter("cas_mediation_obj") as? Mediation
        ?: defaultMediation

    @JvmStatic
    fun CacheError.toAdError(): AdError {
        return when (code) {
            CacheError.Code.INTERNET_UNAVAILABLE,
            CacheError.Code.NETWORK_FAILURE -> AdError.NO_CONNECTION
            CacheError.Code.NO_AD_FOUND -> AdError.NO_FILL
            CacheError.Code.BANNER_DISABLED -> AdError(10, "Disabled format")
            CacheError.Code.SESSION_NOT_STARTED -> AdError.NOT_INITIALIZED
            // Uses the exception message when there is one, and otherwise the fixed country text.
            CacheError.Code.INTERNAL -> AdError(0, exception?.message
                    ?: "Current country not supported")
            else -> AdError(0, this.code.name + ' ' + exception)
        }
    }

    @JvmStatic
    fun ShowError.toAdError(): AdError {
        return when (code) {
            ShowError.Code.INTERNET_UNAVAILABLE -> AdError.NO_CONNECTION
            ShowError.Code.SESSION_NOT_STARTED -> AdError.NOT_INITIALIZED
            ShowError.Code.NO_CACHED_AD -> AdError.NOT_READY
            // An ad that is already visible is reported as code 12, with no message.
            ShowError.Code.AD_ALREADY_VISIBLE -> AdError(12)
            else -> AdError(0, this.code.name + ' ' + exception)
        }
    }
}
