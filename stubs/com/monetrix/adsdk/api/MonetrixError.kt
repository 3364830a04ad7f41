// Stand-in for the Monetrix SDK (com.monetrix.adsdk): only the members this library calls; not the real SDK.
package com.monetrix.adsdk.api

class MonetrixError(val code: Int, val message: String) {
    companion object {
        const val NO_FILL = 204
        const val INVALID_REQUEST = 400
        const val INVALID_APP_ID = 401
        const val NOT_INITIALIZED = 403
        const val SHOW_FAILED = 409
    }

    override fun toString() = "MonetrixError($code, $message)"
}
