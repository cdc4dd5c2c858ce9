package com.solletec.companion.net

import org.json.JSONObject

/**
 * Server's AcademicGradeLevel: an id and its grade-level name.
 */
data class AcademicGradeLevel(
    val id: Int,
    val name: String,
) {
    companion object {
        /**
         * Absent or non-numeric id parses as 0 instead of throwing.
         */
        fun from(o: JSONObject) = AcademicGradeLevel(
            id = o.optInt("id"),
            name = o.optString("name"),
        )
    }
}
