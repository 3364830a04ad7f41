// Stand-in for the LevelPlay (IronSource) SDK: only the members this library calls; not the real SDK.
package com.unity3d.mediation

object LevelPlay {
    enum class AdFormat { BANNER, INTERSTITIAL, REWARDED, NATIVE_AD }
}
