/*
 * Gives each format a numeric value, a label, a key prefix and a flag bit.
 */
package com.velvovik.sdk

/**
 * The ad formats by [value]; [field] prefixes the format's keys and [bit] is its flag.
 */
enum class AdFormat(val value: Int, val label: String, val field: String, val bit: Int) {
    BANNER(0, "Banner", "banner", 1),
    INTERSTITIAL(1, "Interstitial", "inter", 2),
    REWARDED(2, "Rewarded", "reward", 4),
    APP_OPEN(3, "AppOpen", "appopen", 64),
    NATIVE(4, "Native", "native", 8),
    /**
     * MREC and LEADERBOARD reuse the banner prefix and bit 1, so neither keys nor flags tell them
     * apart from banners.
     */
    MREC(5, "MREC", "banner", 1),
    LEADERBOARD(6, "Leaderboard", "banner", 1);

    /** Banner, MREC and leaderboard show as a view. */
    val isAdView: Boolean
        get() = bit == 1
}
