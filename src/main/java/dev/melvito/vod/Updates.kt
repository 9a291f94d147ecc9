package dev.melvito.vod

import org.json.JSONObject

/** One downloadable APK: [sha256] is 64 lowercase hex chars, [url] absolute https. */
data class UpdateRelease(
    val packageName: String,
    val versionCode: Long,
    val url: String,
    val sha256: String,
    val size: Long,
    /** Installed versions below this must update. */
    val minVersionCode: Long = 0,
    /** What's new in this release, when the manifest says. */
    val notes: String = "",
)

data class UpdateManifest(val app: UpdateRelease, val plugin: UpdateRelease? = null)

/** The app-update manifest `{"app": release, "plugin": release}` and the update policy. */
object Updates {
    private const val LIMIT = 64 * 1024
    private const val INTERVAL = 24L * 3_600_000
    private val HASH = Regex("[0-9a-f]{64}")
    private val PACKAGE = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

    /** The manifest, with release URLs resolved against [base]; null when invalid. An invalid plugin entry is dropped. */
    fun parse(text: String, base: String): UpdateManifest? = runCatching {
        if (text.length > LIMIT) return null
        val root = JSONObject(text)
        val app = release(root.optJSONObject("app"), base) ?: return null
        UpdateManifest(app, release(root.optJSONObject("plugin"), base))
    }.getOrNull()

    private fun release(o: JSONObject?, base: String): UpdateRelease? {
        if (o == null) return null
        val name = o.opt("package") as? String ?: return null
        val code = (o.opt("versionCode") as? Number)?.toLong() ?: return null
        val link = o.opt("url") as? String ?: return null
        val hash = (o.opt("sha256") as? String)?.lowercase() ?: return null
        val size = (o.opt("size") as? Number)?.toLong() ?: return null
        val min = if (o.has("minVersionCode")) (o.opt("minVersionCode") as? Number)?.toLong() ?: return null else 0L
        val url = Web.absolute(base, link)
        val valid = PACKAGE.matches(name) && code > 0 && url.startsWith("https://") &&
            HASH.matches(hash) && size > 0 && min >= 0
        return if (valid) UpdateRelease(name, code, url, hash, size, min, o.optString("notes")) else null
    }

    fun newer(installed: Long, release: UpdateRelease): Boolean = release.versionCode > installed

    fun required(installed: Long, release: UpdateRelease): Boolean = installed < release.minVersionCode

    /** Automatic checks run once a day, and again when the clock went back. */
    fun checkDue(auto: Boolean, checkedAt: Long, now: Long): Boolean =
        auto && (now < checkedAt || now - checkedAt >= INTERVAL)
}
