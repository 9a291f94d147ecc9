package dev.melvito.vod

/** A site's blocking engine. Shared by concurrent callers; fetcher IOExceptions pass through. */
interface Engine {
    fun browse(page: Int): MoviePage

    fun browse(page: Int, category: String): MoviePage = browse(page)

    fun categories(): List<Category> = emptyList()

    fun search(word: String, page: Int): MoviePage

    /** The movie with exactly this [id] and its lines, or null when it is not found. */
    fun detail(id: String): Movie?

    /** The playable form of an episode url this engine owns, or null. */
    fun stream(url: String): Resolved?

    fun resolve(url: String): String? = stream(url)?.takeIf { !it.sniff }?.url
}

/** Blocking text GET. */
fun interface Fetcher {
    fun get(url: String, headers: Map<String, String>): String
}
