/*
 * Keeps parameters in an optional map, holding the passed map itself rather than a copy. A new map
 * is created only on the first set.
 */
package com.velvovik.internal.content

import com.velvovik.mediation.core.MediationParameters

/**
 * Named parameters held in a map, created on the first [setParameter].
 */
open class MediationParams(@JvmField var parsedSettings: MutableMap<String, Any?>?) : MediationParameters {
    override fun getParameter(key: String): Any? = parsedSettings?.get(key)

    /**
     * With no map, a new empty set is returned, so changes made to it are not kept.
     */
    override fun getParameterKeys(): MutableSet<String> = parsedSettings?.keys ?: HashSet()

    fun getStrParameter(key: String): String? = getParameter(key)?.toString()

    fun setParameter(key: String, value: Any?) {
        val map = parsedSettings ?: HashMap<String, Any?>().also { parsedSettings = it }
        // Setting null removes the key instead of storing a null value.
        if (value == null) map.remove(key) else map[key] = value
    }
}
