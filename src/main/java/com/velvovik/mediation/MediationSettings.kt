/*
 * put casts the wrapped map and writes into that same object, so it needs a map that accepts
 * changes.
 */
package com.velvovik.mediation

/**
 * Editable view of a unit's parsed settings; [put] writes through to the unit.
 */
class MediationSettings(private val map: Map<String, Any?>) {
    fun has(key: String): Boolean = map.containsKey(key)

    @Suppress("UNCHECKED_CAST")
    fun put(key: String, value: Any?) {
        (map as MutableMap<String, Any?>)[key] = value
    }
}
