/*
 * Maps network ids to names in both directions through one table. A lookup by name scans the
 * entries and returns the first matching id.
 */
package com.cleversolutions.ads

/**
 * The ids of the ad networks; each network's adapter class is named after [getAdapterName].
 */
object AdNetwork {
    private val names = mapOf(
        0 to "AdMob", 1 to "Vungle", 4 to "Unity", 5 to "AppLovin", 13 to "PSVTarget",
        14 to "IronSource", 15 to "Yandex", 25 to "YSO", 31 to "LastPage", 32 to "Custom",
        33 to "Main", 34 to "Monetrix"
    )

    /** The name of the network [id], empty for an unknown id. */
    @JvmStatic
    fun getAdapterName(id: Int): String = names[id] ?: ""

    /** The id of the network [net], 32 (custom) for a name that is not listed. */
    @JvmStatic
    fun getAdapterId(net: String): Int = names.entries.firstOrNull { it.value == net }?.key ?: 32

    /**
     * Unlike getAdapterName, an unknown id reads Unknown rather than an empty name; for example, 2
     * gives Unknown.
     */
    @JvmStatic
    fun getDisplayName(id: Int): String = names[id] ?: "Unknown"
}
