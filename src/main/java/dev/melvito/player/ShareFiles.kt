/*
 * Classifies share entries by lowercased file extension and orders names naturally; poster and
 * subtitle lookup both scan a listing's entries, skip folders, and match on extension plus a
 * lowercased stem.
 */
package dev.melvito.player

import java.math.BigInteger

/// File-kind helpers shared by every screen.
object ShareFiles {
    // "iso" and "rmvb" are not treated as playable video.
    private val video = setOf(
        "mp4", "m4v", "mkv", "mov", "avi", "ts", "m2ts", "mts",
        "webm", "flv", "wmv", "mpg", "mpeg", "3gp", "rmvb", "iso",
    ) - "iso" - "rmvb"
    private val subtitle = setOf("srt", "ass", "ssa", "vtt")
    private val art = listOf("poster", "folder", "cover", "movie", "show")

    /// Natural "1 < 2 < 10" ordering.
    val natural: Comparator<String> = Comparator { s1, s2 ->
        fun tokens(s: String): List<String> =
            Regex("\\d+|\\D+").findAll(s.lowercase()).map { it.value }.toList()
        // Each name is split into alternating digit and non-digit runs of its lowercased form, so
        // "ep10" yields ["ep", "10"]; against "ep2" the runs 10 and 2 compare as numbers, and
        // "ep2" sorts first.
        val a = tokens(s1)
        val b = tokens(s2)
        for (i in 0 until minOf(a.size, b.size)) {
            val cmp: Int = if (a[i][0].isDigit() && b[i][0].isDigit()) {
                // Digit runs may exceed Int range, so compare them as BigInteger.
                val x = a[i].toBigIntegerOrNull() ?: BigInteger.ZERO
                val y = b[i].toBigIntegerOrNull() ?: BigInteger.ZERO
                x.compareTo(y)
            } else {
                a[i].compareTo(b[i])
            }
            if (cmp != 0) return@Comparator cmp
        }
        // When every shared token ties, the name with fewer tokens sorts first.
        a.size - b.size
    }

    /**
     * A name without a dot yields "", which matches no extension set.
     */
    fun ext(name: String): String = name.substringAfterLast('.', "").lowercase()

    fun isVideo(name: String): Boolean = video.contains(ext(name))

    fun isSubtitle(name: String): Boolean = subtitle.contains(ext(name))

    fun subtitleMime(name: String): String = when (ext(name)) {
        "srt" -> "application/x-subrip"
        "vtt" -> "text/vtt"
        else -> "text/x-ssa"
    }

    /// A sibling cover art file.
    fun poster(entries: List<ShareEntry>): ShareEntry? = entries.firstOrNull {
        // The first qualifying entry in list order wins; "Cover.JPG" matches through its
        // lowercased stem "cover".
        !it.folder &&
            setOf("jpg", "jpeg", "png", "webp").contains(ext(it.name)) &&
            art.contains(it.name.substringBeforeLast('.').lowercase())
    }

    /// Sidecar subtitles matching `<video-stem>*`.
    fun subtitlesFor(videoName: String, entries: List<ShareEntry>): List<ShareEntry> {
        // Matching is a plain prefix test, so stem "film" accepts "film.en.srt" and also
        // "film2.srt".
        val stem = videoName.substringBeforeLast('.').lowercase()
        return entries.filter { !it.folder && isSubtitle(it.name) && it.name.lowercase().startsWith(stem) }
    }
}
