/*
 * Builds the title page as one lazy grid. The grid holds a header with artwork and a play or
 * resume button, a strip of other sites offering the same title, then line tabs, episode range
 * chips and the episodes of the chosen range. The saved watch entry for this site and title
 * decides which line opens, which range is shown, which episode is marked current and what the
 * play button says. Once the selection has loaded without error, the page asks the catalog to
 * search other sites and merges the matching hits into the offers strip. Episodes are drawn as
 * rows, still cards or small tiles, chosen for the whole grid at once, and a refused play raises a
 * notice that clears itself after four seconds.
 */
package dev.melvito.player

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.melvito.vod.Movie
import dev.melvito.vod.Site
import kotlinx.coroutines.delay

/** Episodes are offered in chunks of this many. */
private const val RANGE = 50

/** The title page: header, the sites that offer it, its lines, episode ranges and episodes. */
@Composable
fun MovieDetails(catalog: CatalogModel, selection: Selection, model: PlaybackModel) {
    // System back leaves through the same catalog call as the floating back button drawn over the
    // grid.
    BackHandler { catalog.backFromDetail() }
    val site = selection.site
    val movie = selection.movie
    val entry = model.store.entry(site.key, movie.id)
    // Opens on the watched line, found by name as the resume does.
    val lineIndex = rememberSaveable(movie.id, movie.lines.size) {
        mutableIntStateOf(entry?.let { e -> movie.lines.indexOfFirst { it.name == e.lineName } }?.takeIf { it >= 0 } ?: 0)
    }
    // Clamps the kept tab into the current lines: with 3 lines a stored 5 becomes 2. With no lines
    // the upper bound is raised from -1 to 0, so coerceIn never gets a maximum below its minimum.
    val li = lineIndex.intValue.coerceIn(0, (movie.lines.size - 1).coerceAtLeast(0))
    // Null only when the title has no lines at all; the grid then shows the no-episodes text.
    val line = movie.lines.getOrNull(li)
    val episodes = line?.episodes.orEmpty()
    // The watched episode only counts on the line it was watched on. On any other tab no episode
    // is marked current, and the range starts at 0.
    val currentIndex = entry?.takeIf { line != null && it.lineName == line.name }?.episodeIndex
    // Splits episode indices into lists of at most RANGE: 120 episodes give 0–49, 50–99 and
    // 100–119, and no episodes give an empty list.
    val ranges = remember(episodes.size) { episodes.indices.toList().chunked(RANGE) }
    // Opens on the range holding the watched episode: episode 73 gives 73 / 50 = range 1. Keyed on
    // the tab too, so each line starts from its own current episode.
    val range = rememberSaveable(movie.id, li) { mutableIntStateOf((currentIndex ?: 0) / RANGE) }
    // A kept range past the current list, for example after a reload with fewer episodes, falls
    // back to the first range. It falls back to an empty chunk when there are no episodes.
    val chunk = ranges.getOrNull(range.intValue) ?: ranges.firstOrNull().orEmpty()
    // Set by play when the player refuses an episode and read by the notice at the bottom. Plain
    // remember, so it is not kept across recreation.
    val unplayable = remember { mutableStateOf(false) }
    // The other sites that carry this title, searched once it has loaded.
    LaunchedEffect(movie.id, selection.busy) {
        // Searches only after the title has loaded without error and has episodes, from the shown
        // line and the current episode, or 0. It re-runs when busy flips or the title changes; li
        // is not a key, so switching tabs alone does not start a new search.
        if (!selection.busy && selection.error == null && line != null && episodes.isNotEmpty()) {
            catalog.findSources(site, movie, li, currentIndex ?: 0)
        }
    }
    // Only a search for this title counts; the player searches for its own episode too.
    val found = catalog.sources?.takeIf { it.key.startsWith(site.key + "\u0000" + movie.id + "\u0000") }
        ?.found.orEmpty().map { it.site to it.movie }
    // Hits count only when the search key starts with site key, NUL, title id, NUL. They are added
    // after the selection's own sources, or after just this site and title when it has none.
    // distinctBy keeps the first of each site-key and id pair, so an offer already known wins over
    // a duplicate hit.
    val offers = (selection.sources.ifEmpty { listOf(site to movie) } + found)
        .distinctBy { it.first.key + "\u0000" + it.second.id }
    // A single episode with a media-server still turns the whole grid into still cards.
    val stills = episodes.any { episodeStill(it.url) != null }
    // Without stills, one title longer than 12 characters turns every episode into a wide row.
    // Otherwise all episodes become tiles.
    val rows = !stills && episodes.any { it.title.length > 12 }
    // Span that makes an item take the whole grid width, used for everything except the episode
    // cells.
    val full: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
    // Shared by the grid, which is its source, and the glass back button drawn over it.
    val backdrop = rememberBackdropIfBlurring()
    Box(Modifier.fillMaxSize().background(ink)) {
        // Cell width follows the chosen look: 300dp for rows, 180dp for cards and 72dp for tiles.
        // Adaptive fits as many columns of at least that width as the screen allows.
        LazyVerticalGrid(
            GridCells.Adaptive(if (rows) 300.dp else if (stills) 180.dp else 72.dp),
            Modifier.fillMaxSize().backdropSource(backdrop),
            contentPadding = PaddingValues(bottom = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The header comes first and is shown in every state, including while loading or after
            // an error.
            item(span = full) { DetailHeader(catalog, site, movie, entry, model, li, unplayable) }
            // The strip appears only with two or more distinct offers; a lone offer would be the
            // page itself.
            if (offers.size > 1) item(span = full) {
                val head = EpisodeHeadItem(offers, catalog, site, movie)
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keys use the same site-key and id pair as the distinctBy above, so they are
                    // unique within the strip.
                    items(offers.size, key = EpisodeHeadKey({ _, p -> p.first.key + "\u0000" + p.second.id }, offers), contentType = EpisodeHeadContentType(offers)) {
                        with(head) { invoke(it) }
                    }
                }
            }
            when {
                // Cases are tried in order (loading, error, no episodes, content), so tabs and
                // cells never show beside a spinner or an error.
                selection.busy -> item(span = full) {
                    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = ember) }
                }
                selection.error != null -> item(span = full) {
                    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stringResource(selection.error), color = muted, style = Type.body)
                        Spacer(Modifier.height(8.dp))
                        // Retry reloads the detail for the same site and title.
                        GhostButton(stringResource(R.string.retry), { catalog.detail(site, movie) })
                    }
                }
                line == null || episodes.isEmpty() -> item(span = full) {
                    Text(stringResource(R.string.no_episodes), Modifier.padding(24.dp), color = muted, style = Type.body)
                }
                else -> {
                    // Line tabs are shown only when there is more than one line. They get the
                    // clamped index for display and the kept state to change.
                    if (movie.lines.size > 1) item(span = full) {
                        val tabs = LineItem(movie.lines, li, lineIndex)
                        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(movie.lines.size, key = LineKey({ i, _ -> i }, movie.lines), contentType = LineContentType(movie.lines)) {
                                with(tabs) { invoke(it) }
                            }
                        }
                    }
                    // Range chips appear only past 50 episodes, when chunked gives more than one
                    // range.
                    if (ranges.size > 1) item(span = full) {
                        val pick = RangeItem(ranges, range)
                        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(ranges.size, key = RangeKey({ i, _ -> i }, ranges), contentType = RangeContentType(ranges)) {
                                with(pick) { invoke(it) }
                            }
                        }
                    }
                    val cell = EpisodeGridCell(chunk, episodes, currentIndex, entry, line, rows, catalog, model, site, movie, li, stills, unplayable)
                    // Cells are keyed by the episode's index within the whole line, so keys stay
                    // distinct when switching ranges. Every cell spans one column, and contentType
                    // 0, 1 or 2 keeps rows, cards and tiles from being reused for one another.
                    items(
                        chunk.size,
                        key = EpisodeGridKey({ it as Int }, chunk),
                        span = EpisodeGridSpan({ _, _ -> GridItemSpan(1) }, chunk),
                        contentType = EpisodeGridContentType({ if (rows) 0 else if (stills) 1 else 2 }, chunk),
                    ) { cell(this, it) }
                }
            }
        }
        // Drawn after the grid so it stays on top while the grid scrolls under it.
        IconButton(catalog::backFromDetail, Modifier.statusBarsPadding().padding(8.dp).clip(CircleShape).glass(CircleShape, backdrop), content = backIcon)
        if (unplayable.value) {
            // Starts when the notice enters composition and clears the flag after 4000 ms. Leaving
            // the page cancels it.
            LaunchedEffect(Unit) { delay(4000); unplayable.value = false }
            Text(
                stringResource(R.string.err_unresolved),
                Modifier.align(Alignment.BottomCenter).padding(24.dp).clip(RoundedCornerShape(12.dp))
                    .background(raised).padding(horizontal = 16.dp, vertical = 10.dp),
                color = paper, style = Type.body,
            )
        }
    }
}

/** Backdrop, poster, title, facts, description and the play button. */
@Composable
private fun DetailHeader(
    catalog: CatalogModel, site: Site, movie: Movie, entry: WatchEntry?, model: PlaybackModel, li: Int,
    unplayable: MutableState<Boolean>,
) {
    Column {
        Box(Modifier.fillMaxWidth().heightIn(max = 320.dp).aspectRatio(LANDSCAPE)) {
            // Falls back to the poster when the title has no backdrop.
            Artwork(catalog, movie.backdrop.ifBlank { movie.poster }, movie.name, Modifier.fillMaxSize(), RoundedCornerShape(0.dp), placeholder = false, ratio = LANDSCAPE)
            // Fades the artwork into the page colour so the poster row below reads against it.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, ink))))
        }
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.Bottom) {
            Poster(catalog, movie, Modifier.width(110.dp))
            Spacer(Modifier.width(14.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(movie.name, color = paper, style = Type.title, maxLines = 3, overflow = TextOverflow.Ellipsis)
                Text(meta(movie.year, movie.note, site.name), color = muted, style = Type.caption)
            }
        }
        // Resumes the watched episode on its line, else starts the first.
        val resume = entry?.takeIf { e -> movie.lines.getOrNull(li)?.name == e.lineName }
        // Example: episode 7 watched on the shown line gives start 7 and the resume label with
        // that episode's title. On another line the button plays episode 0 with the plain play
        // label.
        val start = resume?.episodeIndex ?: 0
        val first = movie.lines.getOrNull(li)?.episodes?.getOrNull(start)
        // No button when the line is missing or when the saved index lies past its episodes.
        if (first != null) {
            PrimaryButton(
                if (resume != null) stringResource(R.string.resume_episode, first.title) else stringResource(R.string.play),
                EpisodeItemPlay(start, model, site, movie, li, unplayable),
                Modifier.padding(16.dp),
            )
        }
        if (movie.description.isNotBlank()) {
            // Surrounding whitespace is trimmed and the text stops at six lines.
            Text(movie.description.trim(), Modifier.padding(horizontal = 16.dp), color = muted, style = Type.body, maxLines = 6, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Starts episode [i]; an episode the player refuses raises the unplayable notice. */
internal fun play(player: PlaybackModel, site: Site, movie: Movie, li: Int, unplayable: MutableState<Boolean>, i: Int) {
    // The player returns false for an episode it refuses. A successful play writes false, which
    // also hides a notice still on screen.
    unplayable.value = !player.play(site, movie, li, i)
}

/**
 * The picture of a media-server episode (`nas://<share>/<item id>`): its primary image, read
 * through the share as `img/<id>`. File-share episodes are paths to video files and have none.
 */
fun episodeStill(url: String): String? {
    if (!url.startsWith("nas://")) return null
    val uri = Uri.parse(url)
    // Leading slashes are stripped, so the path "/abc123" becomes the id "abc123".
    val id = uri.path.orEmpty().trimStart('/')
    // An empty id, a nested path or a name recognised as a video file is a file, not an item, and
    // has no still.
    if (id.isEmpty() || '/' in id || ShareFiles.isVideo(id)) return null
    return "nas://${uri.authority}/img/$id"
}

/** Played and finished marks shared by the episode cells. */
@Composable
private fun EpisodeMark(playing: Boolean, done: Boolean) {
    // Playing wins over done: a finished episode that is playing shows only the play glyph.
    if (playing) Icon(Glyph.play, null, Modifier.size(16.dp), ember)
    else if (done) Icon(Icons.Default.Check, stringResource(R.string.watched), Modifier.size(16.dp), faint)
}

/** An episode as a row: still (when there is one), title and progress. */
@Composable
fun EpisodeRow(model: CatalogModel, title: String, still: String, playing: Boolean, done: Boolean, fraction: Float, onClick: () -> Unit) {
    // The current episode gets a 14% ember tint instead of the tile colour.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (playing) ember.copy(alpha = 0.14f) else tile)
            .pressable(onClick).heightIn(min = 56.dp).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With an empty still the image slot and its spacer are left out, so the title starts at
        // the padding.
        if (still.isNotEmpty()) {
            Artwork(model, still, title, Modifier.width(96.dp).aspectRatio(LANDSCAPE), placeholder = false, ratio = LANDSCAPE)
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = if (playing) ember else if (done) muted else paper, style = Type.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The progress line is drawn only once some progress exists.
            if (fraction > 0f) ProgressLine(fraction, Modifier.fillMaxWidth())
        }
        EpisodeMark(playing, done)
    }
}

/** An episode as a still card with the title under it. */
@Composable
fun EpisodeCard(model: CatalogModel, title: String, still: String, playing: Boolean, done: Boolean, fraction: Float, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().pressable(onClick), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box {
            // Unlike the row, the card always draws the artwork and leaves the placeholder at its
            // default.
            Artwork(model, still, title, Modifier.fillMaxWidth().aspectRatio(LANDSCAPE), ratio = LANDSCAPE)
            // Progress sits over the bottom of the still rather than under the title.
            if (fraction > 0f) ProgressLine(fraction, Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = if (playing) ember else if (done) muted else paper, style = Type.label, maxLines = 2, overflow = TextOverflow.Ellipsis)
            EpisodeMark(playing, done)
        }
    }
}

/** An episode as a small tile holding only its title. */
@Composable
fun EpisodeTile(title: String, playing: Boolean, done: Boolean, fraction: Float, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(RoundedCornerShape(10.dp))
            .background(if (playing) ember.copy(alpha = 0.18f) else tile).pressable(onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The title is one line only, and finished tiles fade to faint where rows and cards use
        // muted.
        Text(title, Modifier.padding(horizontal = 6.dp, vertical = 10.dp), color = if (playing) ember else if (done) faint else paper, style = Type.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (fraction > 0f) ProgressLine(fraction, Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp))
    }
}
