package dev.melvito.vod

/** A title, as a summary (lines may be empty) or with its play lines. Blank strings mean unknown. */
data class Movie(
    val id: String,
    val name: String,
    val year: String,
    val poster: String,
    val note: String,
    val description: String,
    val lines: List<Line>,
    val backdrop: String = "",
)

/** One play line (source) and its episodes. */
data class Line(val name: String, val episodes: List<Episode>)

/** [resolve] = the url is not played as is but goes through the site's engine or a play-page sniff. */
data class Episode(val title: String, val url: String, val resolve: Boolean = false)

data class Category(val id: String, val name: String)

/** One page of movies; [hasMore] = another page probably exists. */
data class MoviePage(val movies: List<Movie>, val hasMore: Boolean)

enum class MediaKind { HLS, MP4 }

/** A playable result; [kind] null = unknown, [sniff] = [url] is a web play page to sniff. */
data class Resolved(
    val url: String,
    val kind: MediaKind? = null,
    val headers: Map<String, String> = emptyMap(),
    val sniff: Boolean = false,
)
