/*
 * Exposes School.from as a function value over one JSONObject.
 */
package com.solletec.companion.net

import org.json.JSONObject

internal object SchoolParser : (JSONObject) -> School {
    override fun invoke(json: JSONObject): School = School.from(json)
}
