/*
 * Key lookup over named values, plus the set of keys present.
 */
package com.velvovik.mediation.core

/**
 * Named parameters of a request or a mediation unit.
 */
interface MediationParameters {
    fun getParameter(key: String): Any?

    fun getParameterKeys(): MutableSet<String>
}
