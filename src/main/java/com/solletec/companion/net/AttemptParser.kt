/*
 * Exposes Attempt.from as a function value over one JSONObject.
 */
package com.solletec.companion.net

import org.json.JSONObject

internal object AttemptParser : (JSONObject) -> Attempt {
    override fun invoke(json: JSONObject): Attempt = Attempt.from(json)
}
