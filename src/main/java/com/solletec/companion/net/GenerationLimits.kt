/*
 * Holds upload caps (file count, size in KB, allowed extensions), question and slide ranges, a
 * daily generation quota and feature flags, all built from one JSON object by from.
 */
package com.solletec.companion.net

import org.json.JSONObject

/** File and generation caps, parsed from a JSON object. */
data class GenerationLimits(
    val maxFiles: Int,
    val maxKb: Int,
    val allowedExtensions: List<String>,
    val maxQuestions: Int,
    val minQuestions: Int,
    val maxSlides: Int,
    val minSlides: Int,
    val dailyLimit: Int,
    val dailyUsed: Int,
    val dailyRemaining: Int?,
    val canAutoGenerate: Boolean,
    val canUseComprehensive: Boolean,
    val hasUnlimitedGenerations: Boolean,
) {
    companion object {
        /**
         * optInt and optBoolean turn missing or unparsable fields into 0 or false, so a partial
         * object still parses. Only daily_remaining keeps an absent key or JSON null apart from
         * zero: {"daily_remaining": null} gives null, while {"daily_remaining": 0} gives 0.
         */
        fun from(o: JSONObject) = GenerationLimits(
            maxFiles = o.optInt("max_files"),
            maxKb = o.optInt("max_kb"),
            allowedExtensions = o.optJSONArray("allowed_extensions").toStringList(),
            maxQuestions = o.optInt("max_questions"),
            minQuestions = o.optInt("min_questions"),
            maxSlides = o.optInt("max_slides"),
            minSlides = o.optInt("min_slides"),
            dailyLimit = o.optInt("daily_limit"),
            dailyUsed = o.optInt("daily_used"),
            dailyRemaining = if (o.isNull("daily_remaining")) null else o.optInt("daily_remaining"),
            canAutoGenerate = o.optBoolean("can_auto_generate"),
            canUseComprehensive = o.optBoolean("can_use_comprehensive"),
            hasUnlimitedGenerations = o.optBoolean("has_unlimited_generations"),
        )
    }
}
