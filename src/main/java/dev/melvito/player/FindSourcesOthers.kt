package dev.melvito.player

import dev.melvito.vod.Episode
import dev.melvito.vod.Line
import dev.melvito.vod.Matching
import dev.melvito.vod.Movie
import dev.melvito.vod.Site

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeout

/**
 * Search the other sites for the current show.
 *
 * Hits are matched name-wise ([Matching.sameShow]); a line-less search hit is resolved against its
 * full listing on the way ([findFullMovie]). A site leaves the pending set when it is done and is
 * marked failed when its search throws or times out.
 */
internal suspend fun CoroutineScope.findSourcesOthers(
    others: List<Site>,
    model: CatalogModel,
    movie: Movie,
    site: Site,
    lineIndex: Int,
    ep: Episode,
    index: Int,
    line: Line,
    key: String,
) {
    for (otherSite in others) launch {
        try {
            // The permit covers only the search, so it is released before hit lookups take their
            // own.
            val hits = model.sourceSlots.withPermit {
                withTimeout(model.searchLimit(otherSite)) {
                    // Only the first result page is searched, keeping at most three name matches.
                    model.io.page(otherSite, movie.name, 1, details = true)
                        .movies.filter { Matching.sameShow(it.name, movie.name) }.take(3)
                }
            }
            // Waits for every hit job, so the site leaves pending only after all its matches are
            // recorded.
            coroutineScope {
                for (hit in hits) launch {
                    val full = try {
                        if(hit.lines.isEmpty())
                            model.sourceSlots.withPermit {
                                withTimeout(model.searchLimit(otherSite)) { model.findFullMovie(otherSite, hit) }
                            }
                        else
                            hit
                    }
                    catch (e : Exception) {
                        // A timeout is also a CancellationException, so only real cancellation is
                        // rethrown; a timed-out hit lookup counts as a miss.
                        if (e is CancellationException && e !is TimeoutCancellationException) throw e
                        // A failed or timed-out full lookup drops just this hit; the site still
                        // ends up done, not failed.
                        null
                    }
                    val matches = (full?.findSourcesMatches(site, movie, lineIndex, ep, index, line, otherSite))
                        .orEmpty()
                    if(matches.isNotEmpty())
                        findSourcesUpdate(model, key) { it.copy(found = it.found + model.rank(matches) { m -> m.site }) }
                }
            }
            findSourcesUpdate(model, key) { it.copy(pending = it.pending - otherSite.key) }
        }
        catch (e : Exception) {
            // Timeouts fall through to the failed branch like any other error.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            findSourcesUpdate(model, key) { it.copy(pending = it.pending - otherSite.key, failed = it.failed + otherSite.key) }
        }
    }
}

/** Applies [transform] to the running source search, unless a search for another episode replaced it. */
private fun findSourcesUpdate(model: CatalogModel, key: String, transform: (SourceSearch) -> SourceSearch) {
    val current = model.sources?.takeIf { it.key == key } ?: return
    model.sources = transform(current)
}

/** This movie's lines from [from] that carry episode [index] of [line], except the line being played. */
private fun Movie.findSourcesMatches(
    site: Site, movie: Movie, lineIndex: Int, ep: Episode, index: Int, line: Line, from: Site,
): List<Alternative> = lines.mapIndexedNotNull { i, other ->
    if (from.key == site.key && id == movie.id && i == lineIndex) null
    else Matching.episodeIndex(ep.title, index, line.episodes.size, other.episodes.map { it.title })
        ?.let { Alternative(from, this, i, it) }
}
