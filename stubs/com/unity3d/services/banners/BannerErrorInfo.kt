// Stand-in for the Unity Ads SDK banners (com.unity3d.services.banners): only the members this library calls; not the real SDK.
package com.unity3d.services.banners

class BannerErrorInfo(val errorMessage: String, val errorCode: BannerErrorCode)
