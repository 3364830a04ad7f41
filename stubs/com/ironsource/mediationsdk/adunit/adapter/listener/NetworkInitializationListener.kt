// Stand-in for the LevelPlay (IronSource) SDK: only the members this library calls; not the real SDK.
package com.ironsource.mediationsdk.adunit.adapter.listener

interface NetworkInitializationListener {
    fun onInitSuccess()
    fun onInitFailed(errorCode: Int, message: String)
}
