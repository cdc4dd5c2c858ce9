package com.solletec.companion.net

import org.json.JSONObject

data class Subject(
    val id: Int,
    val name: String,
    val description: String?,
    val icon: String?,
    val iconUrl: String?,
) {
    /**
     * The stored emoji icon, or a generic book glyph when none is set.
     */
    val displayIcon: String get() = icon?.takeIf { it.isNotBlank() } ?: "📚"

    companion object {
        /**
         * The emoji "icon" and the "icon_url" image are separate keys, and either may be null.
         */
        fun from(o: JSONObject) = Subject(
            id = o.optInt("id"),
            name = o.optString("name"),
            description = o.optStringOrNull("description"),
            icon = o.optStringOrNull("icon"),
            iconUrl = o.optStringOrNull("icon_url"),
        )
    }
}
