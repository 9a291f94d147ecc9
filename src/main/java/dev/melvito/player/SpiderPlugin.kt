package dev.melvito.player

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray

/**
 * The bridge to the companion plugin app that runs jar spiders. Every request is a call on the
 * plugin's content provider: the method names the spider method (or "warm" / "clear"), the extras
 * carry jar, api, ext and the JSON arguments, and the answer holds "result" or "error".
 */
class SpiderPlugin(private val context: Context) {
    /** True while the installed plugin does not answer (stopped, disabled or restricted by the system). */
    var blocked by mutableStateOf(false)
        private set

    fun available(): Boolean = runCatching { context.packageManager.getPackageInfo(PACKAGE, 0) }.isSuccess

    /** Starts the plugin process ahead of the first spider call. */
    fun warm() {
        runCatching { request("warm", Bundle()) }
    }

    /** Asks again after the user let the plugin run. */
    fun retry() {
        blocked = false
        warm()
    }

    /** Drops the plugin's downloaded jars and spider instances. */
    fun clear() {
        runCatching { request("clear", Bundle()) }
    }

    /** Runs [method] of the spider class [api] from [jar], set up with [ext]; returns the spider's output. */
    fun call(jar: String, api: String, ext: String, method: String, args: JSONArray): String {
        val extras = Bundle().apply {
            putString("jar", jar)
            putString("api", api)
            putString("ext", ext)
            putString("args", args.toString())
        }
        return request(method, extras).getString("result").orEmpty()
    }

    private fun request(method: String, extras: Bundle): Bundle {
        val answer = try {
            context.contentResolver.call(URI, method, null, extras)
        } catch (e: RuntimeException) {
            // An unknown authority or a refused provider: the plugin is missing or cannot start.
            null
        }
        if (answer == null) {
            blocked = available()
            error("plugin unreachable")
        }
        blocked = false
        // The plugin's own failures ("jar md5 mismatch", "not a jar", ClassNotFoundException, …)
        // keep their text, which CatalogModel classifies.
        answer.getString("error")?.let { error(it) }
        return answer
    }

    companion object {
        const val PACKAGE = "dev.melvito.plugin"
        private val URI: Uri = Uri.parse("content://$PACKAGE.spider")
    }
}
