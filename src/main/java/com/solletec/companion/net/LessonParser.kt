/*
 * Exposes Lesson.from as a function value over one JSONObject.
 */
package com.solletec.companion.net

import org.json.JSONObject

internal object LessonParser : (JSONObject) -> Lesson {
    override fun invoke(json: JSONObject): Lesson = Lesson.from(json)
}
