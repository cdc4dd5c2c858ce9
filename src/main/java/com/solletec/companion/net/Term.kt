package com.solletec.companion.net

import org.json.JSONObject

/** An enrollment term as returned by the server. */
data class Term(val id: Int, val name: String, val isCurrent: Boolean) {
    companion object {
        /**
         * Missing fields fall back to org.json defaults instead of throwing.
         */
        fun from(o: JSONObject) = Term(o.optInt("id"), o.optString("name"), o.optBoolean("is_current"))
    }
}
