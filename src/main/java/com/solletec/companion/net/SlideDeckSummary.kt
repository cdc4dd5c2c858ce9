/*
 * Parses a deck listing entry from JSON, holding an icon URL, grade level and slide count rather
 * than the slides themselves.
 */
package com.solletec.companion.net

import org.json.JSONObject

data class SlideDeckSummary(
    val id: Int,
    val title: String,
    val iconUrl: String?,
    val gradeLevel: String?,
    val slideCount: Int,
) {
    companion object {
        /**
         * The count is read from slide_count, not counted here, and a missing key gives 0.
         */
        fun from(o: JSONObject) = SlideDeckSummary(
            id = o.optInt("id"),
            title = o.optString("title"),
            iconUrl = o.optStringOrNull("icon_url"),
            gradeLevel = o.optStringOrNull("grade_level"),
            slideCount = o.optInt("slide_count"),
        )
    }
}
