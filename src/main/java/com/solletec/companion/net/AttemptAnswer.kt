/*
 * Builds one answered question of a past attempt from a single JSON object. Only the companion's
 * from() creates it, reading each snake_case key with lenient opt accessors, so a missing key gets
 * a default value instead of throwing.
 */
package com.solletec.companion.net

import org.json.JSONObject

// Per-question outcome within a historical attempt, parsed from the API's snake_case JSON.
data class AttemptAnswer(
    val id: Int,
    val questionId: Int,
    val questionText: String?,
    val type: String?,
    val typeLabel: String?,
    val preformatted: Boolean,
    val diagramSvg: String?,
    val choices: List<String>,
    val givenAnswer: String?,
    val correctAnswer: String?,
    val explanation: String?,
    val isCorrect: Boolean?,          // null when is_correct is missing or JSON null
    val pointsEarned: Int,
    val maxPoints: Int,
    val selfAssessed: Boolean,
) {
    companion object {
        /**
         * A missing or non-numeric id, question_id or points_earned becomes 0, and a missing
         * boolean becomes false. max_points falls back to 1 instead, so {"points_earned": 0}
         * parses as 0 of 1 points, not 0 of 0.
         */
        fun from(o: JSONObject): AttemptAnswer = AttemptAnswer(
            id = o.optInt("id"),
            questionId = o.optInt("question_id"),
            questionText = o.optStringOrNull("question_text"),
            type = o.optStringOrNull("type"),
            typeLabel = o.optStringOrNull("type_label"),
            preformatted = o.optBoolean("preformatted"),
            diagramSvg = o.optStringOrNull("diagram_svg"),
            choices = o.optJSONArray("choices").toStringList(),
            givenAnswer = o.optStringOrNull("given_answer"),
            correctAnswer = o.optStringOrNull("correct_answer"),
            explanation = o.optStringOrNull("explanation"),
            isCorrect = if (o.isNull("is_correct")) null else o.optBoolean("is_correct"),
            pointsEarned = o.optInt("points_earned"),
            maxPoints = o.optInt("max_points", 1),
            selfAssessed = o.optBoolean("self_assessed"),
        )
    }
}
