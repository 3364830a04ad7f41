// Stand-in for the LevelPlay (IronSource) SDK: only the members this library calls; not the real SDK.
package com.ironsource.mediationsdk.adunit.adapter

import android.content.Context
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.unity3d.mediation.LevelPlay

/** A custom network adapter, as the host mediation sees it. */
abstract class BaseAdapter {
    abstract fun getAdapterVersion(): String
    abstract fun getNetworkSDKVersion(): String
    abstract fun isUsingActivityBeforeImpression(format: LevelPlay.AdFormat): Boolean
    abstract fun init(data: AdData, context: Context, listener: NetworkInitializationListener?)
}
