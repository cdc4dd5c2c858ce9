/*
 * Exposes ReviewerSummary.from as a function value over one JSONObject.
 */
package com.solletec.companion.net

import org.json.JSONObject

internal object ReviewerSummaryParser : (JSONObject) -> ReviewerSummary {
    override fun invoke(json: JSONObject): ReviewerSummary = ReviewerSummary.from(json)
}
