/*
 * Builds an exam attempt record from a JSON object, mapping snake_case keys to fields and handing
 * each answers element to AttemptAnswer.from.
 */
package com.solletec.companion.net

import org.json.JSONObject

/** 考试记录，含 answers。 */
data class Attempt(
    val id: Int,
    val reviewerId: Int,
    val reviewerTitle: String?,
    val lessonTitle: String?,
    val subjectName: String?,
    val score: Int,
    val total: Int,
    val percentage: Int,
    val takenAt: String?,
    val answers: List<AttemptAnswer>,
) {
    companion object {
        /**
         * Missing numeric keys fall back to 0 through optInt rather than failing.
         */
        fun from(o: JSONObject) = Attempt(
            id = o.optInt("id"),
            reviewerId = o.optInt("reviewer_id"),
            reviewerTitle = o.optStringOrNull("reviewer_title"),
            lessonTitle = o.optStringOrNull("lesson_title"),
            subjectName = o.optStringOrNull("subject_name"),
            score = o.optInt("score"),
            total = o.optInt("total"),
            percentage = o.optDouble("percentage", 0.0).toInt(),
            takenAt = o.optStringOrNull("taken_at"),
            answers = o.optJSONArray("answers").map { j -> AttemptAnswer.from(j) },
        )
    }
}
