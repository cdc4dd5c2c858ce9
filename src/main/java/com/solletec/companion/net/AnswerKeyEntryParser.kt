/*
 * Exposes AnswerKeyEntry.from as a function value over one JSONObject.
 */
package com.solletec.companion.net

import org.json.JSONObject

internal object AnswerKeyEntryParser : (JSONObject) -> AnswerKeyEntry {
    override fun invoke(json: JSONObject): AnswerKeyEntry = AnswerKeyEntry.from(json)
}
