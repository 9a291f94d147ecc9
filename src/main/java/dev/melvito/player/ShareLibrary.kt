package dev.melvito.player

import android.content.Context
import kotlin.text.Regex
import org.json.JSONArray
import org.json.JSONObject

/**
 * Library items scanned from a share, cached per share id. Series are recognised purely from the
 * files' structure (episode-numbered files), never by parsing the root folder's name.
 */
class ShareLibrary(context: Context) {
    private val prefs = context.getSharedPreferences("share_library_v1", Context.MODE_PRIVATE)

    /**
     * Any malformed entry or missing required key discards the whole cached list, which returns
     * empty instead of throwing.
     */
    fun items(shareId: String): List<LibraryItem> = runCatching {
        val raw = prefs.getString(shareId, null) ?: return emptyList()
        val array = JSONArray(raw)
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            LibraryItem(
                series = item.getBoolean("s"),
                title = item.getString("t"),
                year = item.optString("y"),
                path = item.getString("p"),
                seasons = item.optJSONArray("ss")?.let { seasons ->
                    (0 until seasons.length()).map { seasons.getString(it) }
                }.orEmpty(),
                poster = item.optString("i"),
            )
        }
    }.getOrDefault(emptyList())

    fun save(shareId: String, items: List<LibraryItem>) {
        // These keys must stay in step with the ones read in items(). Each call replaces the
        // share's whole list.
        prefs.edit().putString(shareId, JSONArray(items.map { item ->
            JSONObject()
                .put("s", item.series)
                .put("t", item.title)
                .put("y", item.year)
                .put("p", item.path)
                .put("ss", JSONArray(item.seasons))
                .put("i", item.poster)
        }).toString()).apply()
    }

    fun forget(shareId: String) {
        prefs.edit().remove(shareId).apply()
    }

    /**
     * Reparses the full cached list on every lookup.
     */
    fun item(shareId: String, id: String): LibraryItem? = items(shareId).firstOrNull { it.id == id }

    companion object {
        // A file is episodic if its name carries an episode marker.
        private val episodeName = Regex(
            "(?i)(s\\d{1,2}\\s*e\\d{1,3}" +
                "|\\bep?\\s?\\d{1,3}\\b" +
                "|第\\s*[\\d一二三四五六七八九十百]+\\s*[集话話]" +
                "|^\\d{1,3}(?!\\d)" +
                "|[\\s._\\-\\[]\\d{1,3}[\\s._\\-\\]])",
        )

        // A directory holds a series when a clear majority of its files look episodic.
        fun isEpisodic(names: List<String>): Boolean {
            // A lone video never forms a series, even if its name carries an episode marker.
            if (names.size < 2) return false
            // The extension is stripped first so it cannot feed the patterns.
            val episodic = names.count { episodeName.containsMatchIn(it.substringBeforeLast('.')) }
            // Integer form of a 60% threshold: 3 episodic files out of 5 gives 30 >= 30 and
            // passes, while 2 out of 4 gives 20 < 24 and fails.
            return episodic * 10 >= names.size * 6
        }

        private val seasonName = Regex(
            "(?i)^(s\\d{1,2}|season\\s*\\d+|第\\s*[\\d一二三四五六七八九十]+\\s*季|specials?)$" +
                "|(?i)\\bs\\d{1,2}\\b|season\\s*\\d+|第\\s*[\\d一二三四五六七八九十]+\\s*季",
        )

        /**
         * Matches a name that is wholly a season marker or one that only contains one.
         */
        fun isSeasonFolder(name: String): Boolean = seasonName.containsMatchIn(name.trim())

        // Generic names too vague to stand in as a single title on their own.
        private val generic = setOf(
            "movie", "movies", "film", "films", "video", "videos",
            "tv", "tv shows", "shows", "series", "download", "downloads", "media",
            "电影", "电视剧", "剧集", "动漫", "视频", "下载", "影视", "纪录片", "综艺",
        )

        /**
         * Matching ignores surrounding spaces and letter case.
         */
        fun isGeneric(name: String): Boolean = name.trim().lowercase() in generic

        // Samples and trailers, which are not surfaced as library entries.
        internal val extra = Regex("(?i)\\b(sample|trailer|预告|花絮)\\b")

        /**
         * Walk the whole [list] tree (breadth-first, bounded) and classify purely by content:
         * an episodic file set becomes one series merged by series directory; everything else is a
         * standalone item named by its own file. [posterUrl] maps a poster file to a fetchable URL.
         */
        fun scan(
            list: (String) -> List<ShareEntry>,
            posterUrl: (String) -> String,
            maxFolders: Int = 400,
            maxDepth: Int = 5,
        ): List<LibraryItem> {
            val standalones = mutableListOf<LibraryItem>()
            val series = linkedMapOf<String, LibraryItem>()
            // The empty path is the share root, at depth 0.
            val queue = ArrayDeque<Pair<String, Int>>().apply { add("" to 0) }
            val folderPoster = HashMap<String, String>()
            var visited = 0
            // maxFolders caps listing calls. A folder whose listing fails still counts toward it.
            while (queue.isNotEmpty() && visited < maxFolders) {
                val (path, depth) = queue.removeFirst()
                visited++
                val children = runCatching { list(path) }.getOrNull() ?: continue
                // Skip samples and trailers.
                val videos = children.filter { !it.folder && ShareFiles.isVideo(it.name) && !extra.containsMatchIn(it.name) }
                val folder = path.substringAfterLast('/')
                // Poster image found inside this folder, remembered per folder path.
                val folderArt = ShareFiles.poster(children)?.let { posterUrl(it.path) }.orEmpty()
                // Breadth-first order lists a series folder before its season folders, so its
                // poster is already recorded when they are reached.
                if (folderArt.isNotEmpty()) folderPoster[path] = folderArt
                if (videos.isNotEmpty()) {
                    val names = videos.map { it.name }
                    when {
                        isEpisodic(names) -> {
                            // Attribute episodes to their series folder, not a per-season "Season N" dir.
                            val seriesPath = if (isSeasonFolder(folder) && path.contains('/')) path.substringBeforeLast('/') else path
                            val seriesFolder = seriesPath.substringAfterLast('/').ifEmpty { folder }
                            val (cleanTitle, year) = MediaInfo.clean(seriesFolder)
                            // Prefer the series folder's own poster over a season folder's.
                            val seriesArt = folderPoster[seriesPath] ?: folderArt
                            val item = series[seriesPath] ?: LibraryItem(
                                series = true,
                                title = cleanTitle.ifEmpty { seriesFolder },
                                year = year,
                                path = seriesPath,
                                seasons = emptyList(),
                                poster = seriesArt,
                            )
                            // Season folders of one series merge into a single item. Seasons stay
                            // unique and naturally ordered, and the first non-empty poster is
                            // kept.
                            series[seriesPath] = item.copy(
                                seasons = (item.seasons + path).distinct().sortedWith(ShareFiles.natural),
                                poster = item.poster.ifEmpty { seriesArt },
                            )
                        }
                        else -> for (video in videos) {
                            // A folder holding exactly one video is the title's own directory, so name
                            // the entry by the folder and carry its poster. Multi-video folders stay
                            // per-file with no folder art.
                            val folderTitle = videos.size == 1 && path.isNotEmpty() && !isGeneric(folder)
                            val naming = if (folderTitle) folder else video.name.substringBeforeLast('.')
                            val (title, year) = MediaInfo.clean(naming)
                            standalones.add(LibraryItem(false, title.ifEmpty { naming }, year, video.path, emptyList(), if (folderTitle) folderArt else ""))
                        }
                    }
                }
                // Folders at maxDepth are still listed, but their subfolders are not queued.
                if (depth < maxDepth) for (child in children) if (child.folder) queue.addLast(child.path to depth + 1)
            }
            // Standalone items always come before series, and each group is ordered naturally by
            // title.
            return standalones.sortedWith(compareBy(ShareFiles.natural) { it.title }) +
                series.values.sortedWith(compareBy(ShareFiles.natural) { it.title })
        }
    }
}
