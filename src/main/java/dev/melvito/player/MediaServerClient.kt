package dev.melvito.player

import android.net.Uri
import androidx.media3.datasource.okhttp.OkHttpDataSource
import dev.melvito.vod.Episode
import dev.melvito.vod.Line
import dev.melvito.vod.Movie
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// MediaServerClient implements ShareClient for Emby-compatible media servers. Authentication is a
// username+password login exchanged for an access token at first use, then sent with every request.
class MediaServerClient(private val share: Share): ShareClient {
	private val base = "${share.address.trimEnd('/')}/".toHttpUrl()
	@Volatile private var token = ""
	@Volatile private var userId = ""
	private val device = "melvito-${share.id.hashCode().let { Integer.toHexString(it) }}"
	private val client: OkHttpClient = scopedClient(base) {
		it.header(
			"X-Emby-Authorization",
			"MediaBrowser Client=\"Melvito\", Device=\"Android\", DeviceId=\"$device\", Version=\"0.8.2\"" +
				if (token.isNotEmpty()) ", Token=\"$token\"" else "",
		)
		if (token.isNotEmpty()) it.header("X-Emby-Token", token)
	}

	// api builds a URL under the server's base path with the given query parameters.
	private fun api(p: String, query: Map<String, String> = emptyMap()): HttpUrl {
		val b = base.newBuilder()
		for (seg in p.split('/').filter {it.isNotEmpty()}) b.addPathSegment(seg)
		for ((k, v) in query) b.addQueryParameter(k, v)
		return b.build()
	}

	// login exchanges the configured credentials for an access token and the account id. Synchronized
	// so concurrent first calls authenticate once.
	@Synchronized private fun login() {
		if (token.isNotEmpty()) return
		val body = JSONObject().put("Username", share.user).put("Pw", share.password)
			.toString().toRequestBody("application/json".toMediaType())
		val req = Request.Builder().url(api("Users/AuthenticateByName")).post(body).build()
		val o = JSONObject(bytes(client, req, 1L shl 20).toString(Charsets.UTF_8))
		token = o.getString("AccessToken")
		userId = o.getJSONObject("User").getString("Id")
	}

	// get performs an authenticated GET and returns the parsed JSON body.
	private fun get(p: String, query: Map<String, String> = emptyMap()): JSONObject {
		login()
		val req = Request.Builder().url(api(p, query)).build()
		return JSONObject(bytes(client, req, 16L shl 20).toString(Charsets.UTF_8))
	}

	// entry builds a ShareEntry for a server item; items that are not playable become directories.
	private fun entry(o: JSONObject): ShareEntry {
		val id = o.getString("Id")
		var name = o.optString("Name")
		val year = o.optInt("ProductionYear")
		if (year > 0 && o.optString("Type") == "Movie") name += " ($year)"
		val thumb = if (o.optJSONObject("ImageTags")?.has("Primary") == true)
			Shares.url(share, "img/$id") else ""
		val type = o.optString("Type")
		return ShareEntry(name, id, type !in playable, 0, thumb, type == "Movie" || type == "Series")
	}

	// list returns the account's library roots when path is empty, otherwise the children of an item.
	override fun list(path: String): List<ShareEntry> {
		if (path.isEmpty()) {
			login()
			val items = get("Users/${userId}/Views").optJSONArray("Items") ?: return emptyList()
			return List(items.length()) {
				val o = items.getJSONObject(it)
				ShareEntry(o.optString("Name"), o.getString("Id"), true, 0,
					Shares.url(share, "img/${o.getString("Id")}"))
			}
		}
		val items = children(path.substringAfter('/'))
		return List(items.length()) { entry(items.getJSONObject(it)) }
	}

	// children returns the ordered children of an item.
	private fun children(parent: String): JSONArray {
		val o = get("Users/${userId}/Items", mapOf(
			"ParentId" to parent,
			"SortBy" to "ParentIndexNumber,IndexNumber,SortName",
			"Fields" to "Overview,ProductionYear",
			"Limit" to "2000",
		))
		return o.optJSONArray("Items") ?: JSONArray()
	}

	// search returns movies and series matching the term across the whole server.
	fun search(word: String): List<ShareEntry> {
		login()
		val items = get("Users/${userId}/Items", mapOf(
			"searchTerm" to word,
			"Recursive" to "true",
			"IncludeItemTypes" to "Movie,Series",
			"Limit" to "30",
			"Fields" to "ProductionYear",
		)).optJSONArray("Items") ?: return emptyList()
		return List(items.length()) { entry(items.getJSONObject(it)) }
	}

	// latest returns the most recently added titles; episode rows resolve to their series.
	fun latest(): List<ShareEntry> {
		login()
		val resp = bytes(client, Request.Builder().url(api("Users/${userId}/Items/Latest", mapOf(
			"Limit" to "24",
			"GroupItems" to "true",
			"Fields" to "ProductionYear",
		))).build(), 8L shl 20)
		val items = JSONArray(resp.toString(Charsets.UTF_8))
		return List(items.length()) { items.getJSONObject(it) }
			.map { o ->
				if (o.optString("Type") == "Episode" && o.has("SeriesId"))
					entry(JSONObject().put("Id", o.getString("SeriesId"))
						.put("Name", o.optString("SeriesName")).put("Type", "Series")
						.put("ImageTags", JSONObject().put("Primary", "")))
				else entry(o)
			}
			.filter {it.title}.distinctBy {it.path}
	}

	// title resolves an item into a Movie: the item itself for playables, its seasons
	// for series, or the item's playable children otherwise.
	fun title(path: String): Movie {
		val itemId = path.substringAfter('/')
		login()
		val item = get("Users/${userId}/Items/$itemId")
		val artwork = Shares.url(share, "img/$itemId")
		val overview = item.optString("Overview")
		val type = item.optString("Type")
		val lines = when {
			type in playable -> listOf(Line(share.name, listOf(titleEpisode(item))))
			type == "Series" -> {
				val seasons = children(itemId)
				List(seasons.length()) { seasons.getJSONObject(it) }
					.filter {it.optString("Type") == "Season"}
					.mapNotNull { season ->
						val eps = children(season.getString("Id"))
						val items = List(eps.length()) { eps.getJSONObject(it) }
							.filter {it.optString("Type") in playable}
						if (items.isEmpty()) null else Line(season.optString("Name"), items.map {titleEpisode(it)})
					}
			}
			else -> {
				val kids = children(itemId)
				listOf(Line(share.name, List(kids.length()) { kids.getJSONObject(it) }
					.filter {it.optString("Type") in playable}.map {titleEpisode(it)}))
			}
		}.filter {it.episodes.isNotEmpty()}
		val year = item.optInt("ProductionYear").takeIf {it > 0}?.toString().orEmpty()
		val backdrop = if ((item.optJSONArray("BackdropImageTags")?.length() ?: 0) > 0)
			Shares.url(share, "backdrop/$itemId") else ""
		return Movie(path, item.optString("Name"), year, artwork, "", overview, lines, backdrop)
	}

	// titleEpisode converts a server item to an Episode, prefixing the name with its index number.
	private fun titleEpisode(o: JSONObject): Episode {
		var name = o.optString("Name")
		val n = o.optInt("IndexNumber")
		if (n > 0) name = "$n. $name"
		return Episode(name, Shares.url(share, o.getString("Id")), true)
	}

	// media returns a static stream of the item, authenticated by the api_key query parameter.
	override fun media(path: String, siblings: List<ShareEntry>): ShareMedia {
		login()
		val url = Uri.parse(api("Videos/${path.substringAfter('/')}/stream",
			mapOf("static" to "true", "api_key" to token)).toString())
		return ShareMedia(url, OkHttpDataSource.Factory(client))
	}

	// read fetches an item image up to 720px high: the backdrop for backdrop/ paths, otherwise the primary image.
	override fun read(path: String, limit: Long): ByteArray {
		login()
		val id = path.substringAfter('/')
		val type = if (path.startsWith("backdrop/")) "Backdrop" else "Primary"
		val req = Request.Builder()
			.url(api("Items/$id/Images/$type", mapOf("maxHeight" to "720"))).build()
		return bytes(client, req, limit)
	}

	private val playable = setOf("Movie", "Episode", "Video", "MusicVideo")

	override fun close() {
		client.dispatcher.cancelAll()
		RemoteMedia.closer.execute { client.connectionPool.evictAll() }
	}
}
