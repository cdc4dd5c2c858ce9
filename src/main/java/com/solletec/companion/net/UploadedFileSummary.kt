/*
 * Turns a JSON object's id, title, mime_type and size_bytes keys into an immutable summary record.
 */
package com.solletec.companion.net

import org.json.JSONObject

/** Summary of a file already uploaded to the server. */
data class UploadedFileSummary(
    val id: Int,
    val title: String,
    val mimeType: String?,
    val sizeBytes: Long,
) {
    companion object {
        /**
         * Missing id or size_bytes keys yield 0 rather than throwing, because org.json's opt
         * getters fall back to defaults.
         */
        fun from(o: JSONObject) = UploadedFileSummary(
            id = o.optInt("id"),
            title = o.optString("title"),
            mimeType = o.optStringOrNull("mime_type"),
            sizeBytes = o.optLong("size_bytes"),
        )
    }
}
