/*
 * Exposes SlideDeckSummary.from as a function value over one JSONObject.
 */
package com.solletec.companion.net

import org.json.JSONObject

internal object SlideDeckSummaryParser : (JSONObject) -> SlideDeckSummary {
    override fun invoke(json: JSONObject): SlideDeckSummary = SlideDeckSummary.from(json)
}
