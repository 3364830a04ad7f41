/*
 * Holds a width and height in dp. As a data class, two sizes with equal numbers compare equal.
 */
package com.cleversolutions.ads

/**
 * The size of an ad view in dp.
 */
data class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)
        @JvmField val LEADERBOARD = AdSize(728, 90)
    }
}
