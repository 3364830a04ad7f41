// Stand-in for the Chartboost SDK (com.chartboost.sdk): only the members this library calls; not the real SDK.
package com.chartboost.sdk.events

/** Why an ad could not be cached (loaded). */
class CacheError(val code: Code, val exception: Exception?) {
    enum class Code {
        INTERNAL,
        INTERNET_UNAVAILABLE,
        NETWORK_FAILURE,
        NO_AD_FOUND,
        SESSION_NOT_STARTED,
        ASSET_DOWNLOAD_FAILURE,
        BANNER_DISABLED
    }
}
