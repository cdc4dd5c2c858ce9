/*
 * Null-tolerant helpers over org.json: a JSON null or empty string becomes null, and a null array
 * becomes an empty list.
 */
package com.solletec.companion.net

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

fun <T> JSONArray?.map(transform: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    // Elements that aren't objects are dropped, so result positions can differ from array indices.
    return (0 until length()).mapNotNull { optJSONObject(it) }.map(transform)
}

fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { optString(it) }
}
