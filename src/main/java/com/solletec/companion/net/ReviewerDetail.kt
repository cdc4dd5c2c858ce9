/*
 * Parses a reviewer with its full question list, passing each element of the questions array to
 * Question.from.
 */
package com.solletec.companion.net

import org.json.JSONObject

data class ReviewerDetail(
    val id: Int,
    val title: String,
    val questionCount: Int,
    val questions: List<Question>,
) {
    companion object {
        /**
         * questionCount is read as sent, not counted from the parsed list.
         */
        fun from(o: JSONObject) = ReviewerDetail(
            id = o.optInt("id"),
            title = o.optString("title"),
            questionCount = o.optInt("question_count"),
            questions = o.optJSONArray("questions").map { Question.from(it) },
        )
    }
}
