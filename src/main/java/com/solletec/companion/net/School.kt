/*
 * Reads a school from JSON, where an absent id or name becomes 0 or empty.
 */
package com.solletec.companion.net

import org.json.JSONObject

data class School(val id: Int, val name: String) {
    companion object {
        fun from(o: JSONObject) = School(o.optInt("id"), o.optString("name"))
    }
}
