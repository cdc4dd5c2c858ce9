package com.solletec.companion.net

import com.solletec.companion.platform.Preferences

/**
 * Persisted auth session: the token, the signed-in user snapshot, and the
 * little bit of UI state remembered across launches (school name, update
 * prompt versions).
 *
 * Backed by [Preferences].
 */
class Session(private val prefs: Preferences = Preferences()) {

    /** The JVM property `companion.serverUrl` or the environment's COMPANION_SERVER_URL, else [SERVER_URL]. */
    val baseUrl: String get() =
        System.getProperty("companion.serverUrl") ?: System.getenv("COMPANION_SERVER_URL") ?: SERVER_URL

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.put(KEY_TOKEN, value)

    /**
     * A blank token counts as signed out, the same as no token.
     */
    val isSignedIn: Boolean get() = !token.isNullOrBlank()

    /** The signed-in user, denormalized into fields. Null when no user name is stored. */
    var cachedUser: User?
        get() {
            // The user name marks whether a user is cached; without it the other keys are ignored.
            val name = prefs.getString(KEY_USER_NAME, null) ?: return null
            val id = prefs.getInt(KEY_USER_ID, 0)
            val email = prefs.getString(KEY_USER_EMAIL, null) ?: ""
            val isAdmin = prefs.getBoolean(KEY_USER_ADMIN, false)
            // A missing flag reads as a student, not as false.
            val isStudent = prefs.getBoolean(KEY_USER_STUDENT, true)
            // 0 is stored when the user has no school
            val schoolId = prefs.getInt(KEY_USER_SCHOOL, 0).takeIf { it > 0 }
            val avatarUrl = prefs.getString(KEY_USER_AVATAR, null)
            return User(
                id = id, name = name, email = email,
                isAdmin = isAdmin, isStudent = isStudent,
                schoolId = schoolId, avatarUrl = avatarUrl,
            )
        }
        set(value) {
            prefs.edit {
                // Null clears every user key, including the name, so the getter returns null
                // afterwards.
                if (value == null) {
                    put(KEY_USER_ID, null)
                    put(KEY_USER_NAME, null)
                    put(KEY_USER_EMAIL, null)
                    put(KEY_USER_ADMIN, null)
                    put(KEY_USER_STUDENT, null)
                    put(KEY_USER_SCHOOL, null)
                    put(KEY_USER_AVATAR, null)
                } else {
                    put(KEY_USER_ID, value.id)
                    put(KEY_USER_NAME, value.name)
                    put(KEY_USER_EMAIL, value.email)
                    put(KEY_USER_ADMIN, value.isAdmin)
                    put(KEY_USER_STUDENT, value.isStudent)
                    // A null school is stored as 0, and the getter turns any value of 0 or below
                    // back into null.
                    put(KEY_USER_SCHOOL, value.schoolId ?: 0)
                    put(KEY_USER_AVATAR, value.avatarUrl)
                }
            }
        }

    /** Last-seen school name. */
    var schoolName: String?
        get() = prefs.getString(KEY_SCHOOL_NAME, null)
        set(value) = prefs.put(KEY_SCHOOL_NAME, value)

    /** Version code whose "update available" prompt was dismissed. */
    var dismissedUpdateVersion: Int
        get() = prefs.getInt(KEY_DISMISSED_UPDATE, 0)
        set(value) = prefs.put(KEY_DISMISSED_UPDATE, value)

    /**
     * Version code the user last attempted to update to. Stored separately
     * from [dismissedUpdateVersion].
     */
    var attemptedUpdateVersion: Int
        get() = prefs.getInt(KEY_ATTEMPTED_UPDATE, 0)
        set(value) = prefs.put(KEY_ATTEMPTED_UPDATE, value)

    /**
     * The update prompt versions are kept, so a dismissed prompt stays dismissed after sign-out.
     */
    fun clear() {
        token = null
        cachedUser = null
        schoolName = null
    }

    companion object {
        /** Base URL of the backend the app talks to. */
        const val SERVER_URL = "https://server.example"

        private const val KEY_TOKEN = "token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_USER_ADMIN = "user_admin"
        private const val KEY_USER_STUDENT = "user_student"
        private const val KEY_USER_SCHOOL = "user_school_id"
        private const val KEY_USER_AVATAR = "user_avatar_url"
        private const val KEY_SCHOOL_NAME = "school_name"
        private const val KEY_DISMISSED_UPDATE = "dismissed_update_version"
        private const val KEY_ATTEMPTED_UPDATE = "attempted_update_version"
    }
}
