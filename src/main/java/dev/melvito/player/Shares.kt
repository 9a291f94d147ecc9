package dev.melvito.player

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.melvito.vod.Episode
import dev.melvito.vod.Line
import dev.melvito.vod.Movie
import dev.melvito.vod.Site
import org.json.JSONArray
import org.json.JSONObject

/**
 * The saved network shares, one open client per share, and the library scanned from file shares.
 * A file inside a share is named by a `nas://<share id>/<path>` URL ([url]); [media] and [read]
 * take such URLs back to the share's client.
 */
class Shares private constructor(context: Context, private val prefs: SharedPreferences) {

    val library = ShareLibrary(context)

    var all by mutableStateOf(readShares())
        private set

    private val clients = HashMap<String, Pair<Share, ShareClient>>()

    private fun readShares(): List<Share> = runCatching {
        val array = JSONArray(prefs.getString("shares", null) ?: return emptyList())
        List(array.length()) {
            val o = array.getJSONObject(it)
            Share(o.getString("id"), ShareKind.valueOf(o.getString("kind")), o.getString("name"),
                o.getString("address"), o.optString("user"), o.optString("password"))
        }
    }.getOrDefault(emptyList())

    private fun write(list: List<Share>) {
        all = list
        prefs.edit().putString("shares", JSONArray(list.map {
            JSONObject().put("id", it.id).put("kind", it.kind.name).put("name", it.name)
                .put("address", it.address).put("user", it.user).put("password", it.password)
        }).toString()).apply()
    }

    /** Adds [share], or replaces the saved share with its id. */
    @Synchronized fun save(share: Share) {
        val list = all.toMutableList()
        val at = list.indexOfFirst { it.id == share.id }
        if (at >= 0) list[at] = share else list.add(share)
        write(list)
    }

    @Synchronized fun remove(share: Share) {
        write(all.filter { it.id != share.id })
        clients.remove(share.id)?.second?.close()
        library.forget(share.id)
    }

    fun bySite(site: Site): Share? = all.firstOrNull { Share.KEY_PREFIX + it.id == site.key }

    /** The open client of [share]; an edited share gets a new one. */
    @Synchronized fun client(share: Share): ShareClient {
        clients[share.id]?.takeIf { it.first == share }?.let { return it.second }
        clients.remove(share.id)?.second?.close()
        return shareClient(share).also { clients[share.id] = share to it }
    }

    /** Walks a file share and stores its library. */
    fun rescan(share: Share) {
        val client = client(share)
        // The root is listed first, so an unreachable share fails instead of saving an empty library.
        client.list("")
        library.save(share.id, ShareLibrary.scan({ client.list(it) }, { url(share, it) }))
    }

    /** The title that plays [file]: its media-server item, or the videos of its folder. */
    fun movie(share: Share, folder: String, file: ShareEntry): Movie =
        if (share.kind == ShareKind.JELLYFIN || share.kind == ShareKind.EMBY) folder(share, file.path)
        else folder(share, folder)

    /**
     * The title behind [id]: a media-server item, a library series ("lib:s:") with a line per
     * season, a library movie ("lib:m:") of one file, or else a folder with its videos.
     */
    fun folder(share: Share, id: String): Movie {
        val client = client(share)
        if (client is MediaServerClient) return client.title(id)
        val item = library.item(share.id, id)
        if (id.startsWith("lib:m:")) {
            val path = id.removePrefix("lib:m:")
            val name = path.substringAfterLast('/')
            return Movie(id, item?.title ?: name.substringBeforeLast('.'), item?.year.orEmpty(), item?.poster.orEmpty(),
                "", "", listOf(Line(share.name, listOf(Episode(name.substringBeforeLast('.'), url(share, path))))))
        }
        val path = id.removePrefix("lib:s:")
        val seasons = item?.seasons?.takeIf { it.isNotEmpty() } ?: listOf(path)
        var poster = item?.poster.orEmpty()
        val lines = seasons.mapNotNull { season ->
            val entries = client.list(season)
            if (poster.isEmpty()) poster = ShareFiles.poster(entries)?.let { url(share, it.path) }.orEmpty()
            val videos = entries.filter { !it.folder && ShareFiles.isVideo(it.name) && !ShareLibrary.extra.containsMatchIn(it.name) }
                .sortedWith(compareBy(ShareFiles.natural) { it.name })
            if (videos.isEmpty()) null
            else Line(if (season == path) share.name else season.substringAfterLast('/'),
                videos.map { Episode(it.name.substringBeforeLast('.'), url(share, it.path)) })
        }
        // A season folder takes its show's name from the folder above, as the library scan does.
        val show = if (ShareLibrary.isSeasonFolder(path.substringAfterLast('/')) && path.contains('/')) path.substringBeforeLast('/') else path
        val (title, year) = MediaInfo.clean(show.substringAfterLast('/').ifEmpty { share.name })
        return Movie(id, item?.title ?: title.ifEmpty { share.name }, item?.year ?: year, poster, "", "", lines)
    }

    /** The bytes of a `nas://` URL, or null when its share is gone or the read fails. */
    fun read(url: String, limit: Long): ByteArray? = runCatching {
        val (share, path) = locate(url) ?: return null
        client(share).read(path, limit)
    }.getOrNull()

    /** The playable media of a `nas://` URL, with the subtitles beside it on file shares. */
    fun media(url: String): ShareMedia {
        val (share, path) = locate(url) ?: throw IllegalStateException("share removed")
        val client = client(share)
        val siblings = if (client is MediaServerClient) emptyList()
        else runCatching { client.list(path.substringBeforeLast('/', "")) }.getOrDefault(emptyList())
        return client.media(path, siblings)
    }

    private fun locate(url: String): Pair<Share, String>? {
        val uri = Uri.parse(url)
        val share = all.firstOrNull { it.id == uri.authority } ?: return null
        return share to uri.path.orEmpty().trimStart('/')
    }

    companion object {
        @Volatile private var instance: Shares? = null
        fun get(context: Context): Shares = instance ?: synchronized(this) {
            instance ?: context.applicationContext.let {
                Shares(it, it.getSharedPreferences("shares_v1", Context.MODE_PRIVATE))
            }.also { instance = it }
        }

        /** The `nas://` URL of [path] inside [share]. */
        fun url(share: Share, path: String): String = "nas://${share.id}/" + Uri.encode(path, "/")

        /** Lists the root of [share] with a client of its own; throws when that fails. */
        fun probe(share: Share) {
            val client = shareClient(share)
            try {
                client.list("")
            } finally {
                client.close()
            }
        }
    }
}
