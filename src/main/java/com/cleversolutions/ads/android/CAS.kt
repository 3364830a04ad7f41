/*
 * Keeps one shared settings object and one targeting object for the whole process, and callers
 * change their fields in place.
 */
package com.cleversolutions.ads.android

/**
 * The library's global settings and version.
 */
object CAS {
    @JvmField
    val settings = Settings()

    @JvmField
    val targetingOptions = TargetingOptions()

    @JvmStatic
    fun getSDKVersion(): String = "4.0.0"

    class Settings {
        /**
         * InitRequestBase.onFailure reads this to decide whether to print failures to the debug
         * log.
         */
        var debugMode = false
        var mutedAdSounds = false

        /** The app's privacy answers; null while the app has given none. */
        var taggedForChildren: Boolean? = null
        var userConsent: Boolean? = null
        var optOutSaleUS: Boolean? = null
    }

    class TargetingOptions {
        var userID: String? = null
    }
}
