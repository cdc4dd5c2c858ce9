/*
 * Maps one JSONObject through Lesson.from, just as LessonParser does.
 */
package com.solletec.companion.net

import org.json.JSONObject

internal object PinnedLessonParser : (JSONObject) -> Lesson {
    override fun invoke(json: JSONObject): Lesson = Lesson.from(json)
}
