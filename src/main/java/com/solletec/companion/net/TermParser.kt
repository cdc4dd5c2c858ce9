/*
 * Exposes Term.from as a function value over one JSONObject.
 */
package com.solletec.companion.net

import org.json.JSONObject

internal object TermParser : (JSONObject) -> Term {
    override fun invoke(json: JSONObject): Term = Term.from(json)
}
