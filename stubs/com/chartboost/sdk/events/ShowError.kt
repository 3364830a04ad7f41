// Stand-in for the Chartboost SDK (com.chartboost.sdk): only the members this library calls; not the real SDK.
package com.chartboost.sdk.events

/** Why a cached ad could not be shown. */
class ShowError(val code: Code, val exception: Exception?) {
    enum class Code {
        INTERNAL,
        INTERNET_UNAVAILABLE,
        SESSION_NOT_STARTED,
        NO_CACHED_AD,
        AD_ALREADY_VISIBLE
    }
}
