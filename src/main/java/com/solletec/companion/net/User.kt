/*
 * Builds the user from the server's JSON with org.json's opt getters, so a missing field gives a
 * default (0, empty text or false) rather than an error. canAuthor is worked out from the two role
 * flags each time it is read.
 */
package com.solletec.companion.net

import org.json.JSONObject

/** The signed-in user, as the server sends it and as [Session] caches it. */
data class User(
    val id: Int,
    val name: String,
    val email: String,
    val isAdmin: Boolean,
    val isStudent: Boolean,
    val schoolId: Int?,
    val avatarUrl: String?,
) {
    /** Teachers and admins author lessons; plain students don't. */
    val canAuthor: Boolean get() = isAdmin || !isStudent

    companion object {
        /**
         * A missing school_id, or one of 0 or below, reads as no school; a missing is_student
         * reads as a student, as [Session.cachedUser] does.
         */
        fun from(o: JSONObject) = User(
            id = o.optInt("id"),
            name = o.optString("name"),
            email = o.optString("email"),
            isAdmin = o.optBoolean("is_admin"),
            isStudent = o.optBoolean("is_student", true),
            schoolId = o.optInt("school_id").takeIf { it > 0 },
            avatarUrl = o.optStringOrNull("avatar_url"),
        )
    }
}
