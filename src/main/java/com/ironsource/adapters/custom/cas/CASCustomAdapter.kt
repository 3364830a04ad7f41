/*
 * Registers CAS as a custom LevelPlay network: it reports a fixed adapter version and the CAS SDK
 * version, and its init reports success at once without setting up the network.
 */
package com.ironsource.adapters.custom.cas

import android.content.Context
import com.cleversolutions.ads.android.CAS
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.unity3d.mediation.LevelPlay

class CASCustomAdapter : BaseAdapter() {
    override fun getAdapterVersion() = "9.3.0.1"
    override fun getNetworkSDKVersion() = CAS.getSDKVersion()
    override fun isUsingActivityBeforeImpression(format: LevelPlay.AdFormat) = false

    override fun init(data: AdData, context: Context, listener: NetworkInitializationListener?) {
        // If the listener is null, nothing is reported.
        listener?.onInitSuccess()
    }
}
