/*
 * Turns a server JSON update reply into a description of a Windows client update, or null when
 * none is offered. Callers then use appliesTo with the installed version code to decide whether a
 * patch fits.
 */
package com.solletec.companion.net

import org.json.JSONObject

/**
 * Windows 客户端更新信息：整包 [KIND_FULL] 或差分补丁 [KIND_PATCH]（基于 [baseVersionCode] 的差量）。
 * 附带大小、[sha256] 与下载地址。
 */
data class AppUpdate(
    val versionCode: Int,        // 更新后的版本号
    val versionName: String,
    val notes: String?,           // 更新提示/公告
    val sizeBytes: Long,
    val sha256: String,
    val mandatory: Boolean,       // true → 强制更新
    val downloadUrl: String,
    val kind: String = KIND_FULL, // full=整包 / patch=差分补丁
    val baseVersionCode: Int? = null, // patch 基于的旧版
) {
    val isPatch: Boolean get() = kind == KIND_PATCH

    /** 本更新能否用于 [baseCode]（已装版）：整包恒可用；补丁需基于同一旧版。 */
    fun appliesTo(baseCode: Int): Boolean = when {
        // A full package applies to any installed build. A patch applies only when baseVersionCode
        // equals the installed code, so a patch with a null base never matches.
        !isPatch -> true
        else -> baseVersionCode == baseCode
    }

    companion object {
        const val KIND_FULL = "full"
        const val KIND_PATCH = "patch"
        private const val PLATFORM = "windows"

        /** 解析；[available]=false 或平台非 windows 返回 null（无可用更新）。 */
        fun from(o: JSONObject): AppUpdate? {
            // optBoolean defaults to false, so a missing available flag also means no update.
            if (!o.optBoolean("available")) return null
            // Any platform value other than exactly windows means no update for this client.
            if (o.optStringOrNull("platform") != PLATFORM) return null
            // The arguments are positional and must follow the constructor's parameter order.
            return AppUpdate(
                o.optInt("version_code"),
                o.optString("version_name"),
                o.optStringOrNull("notes"),
                o.optLong("size_bytes"),
                o.optString("sha256"),
                o.optBoolean("mandatory"),
                o.optString("download_url"),
                o.optStringOrNull("kind") ?: KIND_FULL,
                if (o.isNull("base_version_code")) null else o.optInt("base_version_code"),
            )
        }
    }
}
