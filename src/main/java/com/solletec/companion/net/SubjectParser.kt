/*
 * Exposes Subject.from as a function value over one JSONObject.
 */
package com.solletec.companion.net

import org.json.JSONObject

internal object SubjectParser : (JSONObject) -> Subject {
    override fun invoke(json: JSONObject): Subject = Subject.from(json)
}
