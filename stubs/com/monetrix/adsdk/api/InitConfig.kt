// Stand-in for the Monetrix SDK (com.monetrix.adsdk): only the members this library calls; not the real SDK.
package com.monetrix.adsdk.api

class InitConfig private constructor(val appId: String) {
    class Builder {
        private var appId = ""

        fun setAppId(appId: String): Builder = apply { this.appId = appId }

        fun build(): InitConfig = InitConfig(appId)
    }
}
