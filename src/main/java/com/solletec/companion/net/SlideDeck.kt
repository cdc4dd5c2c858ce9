/*
 * Parses a deck JSON object into a deck value, turning each element of its slides array into a
 * Slide through Slide.from.
 */
package com.solletec.companion.net

import org.json.JSONObject

data class SlideDeck(
    val id: Int,
    val title: String,
    val summary: String?,
    val slides: List<Slide>,
) {
    companion object {
        fun from(o: JSONObject) = SlideDeck(
            id = o.optInt("id"),
            title = o.optString("title"),
            summary = o.optStringOrNull("summary"),
            slides = o.optJSONArray("slides").map { Slide.from(it) },
        )
    }
}
