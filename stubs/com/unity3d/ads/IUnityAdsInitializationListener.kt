// Stand-in for the Unity Ads SDK (com.unity3d.ads): only the members this library calls; not the real SDK.
package com.unity3d.ads

interface IUnityAdsInitializationListener {
    fun onInitializationComplete()
    fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?)
}
