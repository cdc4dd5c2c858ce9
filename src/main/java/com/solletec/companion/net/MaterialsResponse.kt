/*
 * Reads the uploaded_files array of a lesson materials response, turning each element into an
 * UploadedFileSummary through that type's from.
 */
package com.solletec.companion.net

import org.json.JSONObject

/**
 * The files uploaded for a lesson.
 */
data class MaterialsResponse(val uploadedFiles: List<UploadedFileSummary>) {
    companion object {
        fun from(o: JSONObject) =
                MaterialsResponse(
                        o.optJSONArray("uploaded_files").map { UploadedFileSummary.from(it) }
                )
    }
}
