/*
 * Chainable builder where each setter returns the builder; buildAndInit starts the initialization
 * with the app id, parameters and callbacks given.
 */
package com.velvovik.mediation.api

/**
 * Builds and starts an adapter's initialization.
 */
interface MediationInitAdBuilder {
    fun setAppId(value: String): MediationInitAdBuilder

    fun addParameter(key: String, value: Any): MediationInitAdBuilder

    fun addCallback(callback: MediationInitAdCallback): MediationInitAdBuilder

    fun migrateMediation(sourceId: Int): MediationInitAdBuilder

    fun buildAndInit()
}
