/*
 * Converts org.json trees into plain collections recursively. Objects become HashMaps, arrays
 * become lists, JSON null becomes null, and other values pass through unchanged.
 */
package com.velvovik.internal

import org.json.JSONArray
import org.json.JSONObject

internal object JsonUtils {
    /** The object as a map; nested objects become maps and arrays lists. */
    fun toMap(json: JSONObject): MutableMap<String, Any?> {
        val map = HashMap<String, Any?>()
        for (key in json.keys()) {
            map[key] = toValue(json.get(key))
        }
        return map
    }

    private fun toValue(value: Any?): Any? = when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { toValue(value.get(it)) }
        // Matched by equality with the JSONObject.NULL sentinel, so a JSON null under a key
        // becomes a real null in the map.
        JSONObject.NULL -> null
        else -> value
    }
}
