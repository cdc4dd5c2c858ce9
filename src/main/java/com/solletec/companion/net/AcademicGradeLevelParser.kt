/*
 * Exposes AcademicGradeLevel.from as a function value that maps one JSONObject.
 */
package com.solletec.companion.net

import org.json.JSONObject

internal object AcademicGradeLevelParser : (JSONObject) -> AcademicGradeLevel {
    override fun invoke(json: JSONObject): AcademicGradeLevel = AcademicGradeLevel.from(json)
}
