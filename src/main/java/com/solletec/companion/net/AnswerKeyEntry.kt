/*
 * Maps one JSON object to an answer-key entry, where a missing question_id or correct_answer falls
 * back to org.json's defaults instead of throwing.
 */
package com.solletec.companion.net

import org.json.JSONObject

/**
 * Server's AnswerKeyEntry — per-question correct answer + optional
 * explanation.
 */
data class AnswerKeyEntry(
    val questionId: Int,
    val correctAnswer: String,
    val explanation: String?,
) {
    companion object {
        /**
         * Explanation alone goes through optStringOrNull, which matches its nullable field.
         */
        fun from(o: JSONObject) = AnswerKeyEntry(
            questionId = o.optInt("question_id"),
            correctAnswer = o.optString("correct_answer"),
            explanation = o.optStringOrNull("explanation"),
        )
    }
}
