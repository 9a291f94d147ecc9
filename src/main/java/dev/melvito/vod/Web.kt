package dev.melvito.vod

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object Web {
    /** [relative] resolved against the http(s) URL [base]; "" when it cannot be resolved. */
    fun absolute(base: String, relative: String): String =
        runCatching { base.trim().toHttpUrlOrNull()?.resolve(relative.trim())?.toString() }.getOrNull().orEmpty()
}
