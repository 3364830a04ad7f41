/*
 * A loaded ad with its network, unit and price, and how exact that price is.
 */
package com.velvovik.mediation.core

/**
 * A loaded ad.
 */
interface MediationAd {
    val sourceId: Int
    val sourceName: String
    val unitId: String
    val costPerMille: Double

    /** 0 unknown, 1 a bid price, 2 estimated from the floor. */
    val revenuePrecision: Int

    fun destroy()
}
