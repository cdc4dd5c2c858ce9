/*
 * Builds a Lesson from one JSON lesson object sent by the server, using org.json's lenient opt
 * getters so that missing keys give defaults instead of exceptions. Scalar fields are read
 * directly, while the nested term, grade_level and subject objects are each looked up and
 * flattened into a separate id and name. Only the nullable fields can signal absence; the plain
 * Int and Boolean fields cannot tell a missing key from a real zero or false.
 */
package com.solletec.companion.net

import org.json.JSONObject

/**
 * Summary of a single lesson.
 *
 * Term, grade level and subject are flattened from their nested objects;
 * ids that are missing or not positive become null. The counts are null
 * when the server sends them as null.
 */
data class Lesson(
        val id: Int,
        val title: String,
        val notes: String?,
        val icon: String?,
        val iconUrl: String?,
        val termId: Int?,
        val termName: String?,
        val gradeLevelId: Int?,
        val gradeLevelName: String?,
        val isPinned: Boolean,
        val isPrivate: Boolean,
        val canEdit: Boolean,
        val userId: Int,
        val wasUsed: Boolean,
        val attemptCount: Int,
        val subjectName: String? = null,
        val subjectId: Int? = null,
        val fileCount: Int? = null,
        val reviewerCount: Int? = null,
        val slideDeckCount: Int? = null,
        val updatedAt: String? = null,
) {
    companion object {
        /**
         * A missing id, user_id or attempt_count reads as 0, and a missing flag as false. Nested
         * ids go through takeIf, so a term with id 0 or -1 gives a null termId while termName can
         * still come from the same object. For the counts, isNull is true both for an absent key
         * and a JSON null, so {} and {"file_count": null} both give null, while {"file_count": 4}
         * gives 4.
         */
        fun from(o: JSONObject): Lesson =
                Lesson(
                        id = o.optInt("id"),
                        title = o.optString("title"),
                        notes = o.optStringOrNull("notes"),
                        icon = o.optStringOrNull("icon"),
                        iconUrl = o.optStringOrNull("icon_url"),
                        termId = o.optJSONObject("term")?.optInt("id")?.takeIf { it > 0 },
                        termName = o.optJSONObject("term")?.optStringOrNull("name"),
                        gradeLevelId =
                                o.optJSONObject("grade_level")?.optInt("id")?.takeIf { it > 0 },
                        gradeLevelName = o.optJSONObject("grade_level")?.optStringOrNull("name"),
                        isPinned = o.optBoolean("is_pinned"),
                        isPrivate = o.optBoolean("is_private"),
                        canEdit = o.optBoolean("can_edit"),
                        userId = o.optInt("user_id"),
                        wasUsed = o.optBoolean("was_used"),
                        attemptCount = o.optInt("attempt_count"),
                        subjectName = o.optJSONObject("subject")?.optStringOrNull("name"),
                        subjectId = o.optJSONObject("subject")?.optInt("id")?.takeIf { it > 0 },
                        fileCount = if (o.isNull("file_count")) null else o.optInt("file_count"),
                        reviewerCount =
                                if (o.isNull("reviewer_count")) null
                                else o.optInt("reviewer_count"),
                        slideDeckCount =
                                if (o.isNull("slide_deck_count")) null
                                else o.optInt("slide_deck_count"),
                        updatedAt = o.optStringOrNull("updated_at"),
                )
    }
}
