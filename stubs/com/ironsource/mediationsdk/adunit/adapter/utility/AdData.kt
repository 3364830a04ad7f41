// Stand-in for the LevelPlay (IronSource) SDK: only the members this library calls; not the real SDK.
package com.ironsource.mediationsdk.adunit.adapter.utility

/** The network settings the host passes to an adapter. */
class AdData(val configuration: Map<String, Any>)
