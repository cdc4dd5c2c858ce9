/*
 * Parses the listing form of a reviewer, which carries display fields and a question count but no
 * questions.
 */
package com.solletec.companion.net

import org.json.JSONObject

data class ReviewerSummary(
    val id: Int,
    val title: String,
    val iconUrl: String?,
    val gradeLevel: String?,
    val questionCount: Int,
) {
    companion object {
        /**
         * Icon and grade level stay nullable, while other absent keys fall back to 0 or an empty
         * string.
         */
        fun from(o: JSONObject) = ReviewerSummary(
            id = o.optInt("id"),
            title = o.optString("title"),
            iconUrl = o.optStringOrNull("icon_url"),
            gradeLevel = o.optStringOrNull("grade_level"),
            questionCount = o.optInt("question_count"),
        )
    }
}
