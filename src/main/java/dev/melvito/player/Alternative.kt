package dev.melvito.player

import dev.melvito.vod.Episode
import dev.melvito.vod.Line
import dev.melvito.vod.Movie
import dev.melvito.vod.Site

/** A site's movie, with the line and episode to play from it. */
data class Alternative(val site: Site, val movie: Movie, val lineIndex: Int, val episodeIndex: Int) {
    /**
     * Recomputed on each access; an out-of-range index throws here.
     */
    val line: Line get() = movie.lines[lineIndex]
    val episode: Episode get() = line.episodes[episodeIndex]
}
