package dev.melvito.player

import dev.melvito.vod.Episode
import dev.melvito.vod.Line
import dev.melvito.vod.Movie
import dev.melvito.vod.Site

/** Где играем: сайт, фильм, номер линии и номер серии в ней. */
data class PlaySession(val site: Site, val movie: Movie, val lineIndex: Int, val index: Int) {
    /**
     * Both getters throw if lineIndex or index is out of range.
     */
    val line get() = movie.lines[lineIndex]
    val episode get() = line.episodes[index]
    val hasNext: Boolean get() = index < line.episodes.lastIndex
    val hasPrevious: Boolean get() = index > 0
}
