// Stand-in for the Unity Ads SDK (com.unity3d.ads): only the members this library calls; not the real SDK.
package com.unity3d.ads

class UnityAdsLoadOptions {
    private var objectId: String? = null

    fun setObjectId(objectId: String?) {
        this.objectId = objectId
    }

    fun getObjectId(): String? = objectId
}
