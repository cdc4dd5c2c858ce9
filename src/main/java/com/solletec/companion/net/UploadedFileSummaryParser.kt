/*
 * Exposes UploadedFileSummary.from as a function value that maps one JSONObject.
 */
package com.solletec.companion.net

import org.json.JSONObject

internal object UploadedFileSummaryParser : (JSONObject) -> UploadedFileSummary {
    override fun invoke(json: JSONObject): UploadedFileSummary = UploadedFileSummary.from(json)
}
