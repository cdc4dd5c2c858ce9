/*
 * Turns one JSON question object into a typed record, reading each field leniently so that a
 * missing key yields a default instead of an exception.
 */
package com.solletec.companion.net

import org.json.JSONObject

data class Question(
    val id: Int,
    val position: Int,
    val type: String,
    val typeLabel: String,
    val instructions: String,
    val autoGradable: Boolean,
    val preformatted: Boolean,
    val questionText: String,
    val choices: List<String>,
    val diagramSvg: String?,
    val maxPoints: Int,
) {
    companion object {
        /**
         * Absent ints read as 0, strings as empty and booleans as false, but maxPoints alone falls
         * back to 1.
         */
        fun from(o: JSONObject) = Question(
            id = o.optInt("id"),
            position = o.optInt("position"),
            type = o.optString("type"),
            typeLabel = o.optString("type_label"),
            instructions = o.optString("instructions"),
            autoGradable = o.optBoolean("auto_gradable"),
            preformatted = o.optBoolean("preformatted"),
            questionText = o.optString("question_text"),
            choices = o.optJSONArray("choices").toStringList(),
            diagramSvg = o.optStringOrNull("diagram_svg"),
            maxPoints = o.optInt("max_points", 1),
        )
    }
}
