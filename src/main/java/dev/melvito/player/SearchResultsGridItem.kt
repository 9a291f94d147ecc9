package dev.melvito.player

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import dev.melvito.vod.Movie
import dev.melvito.vod.Site

// Grid cell for one group of search hits: a poster card for the group's first hit, using the
// first non-blank poster in the group, labelled with the source count (or the site name when
// there are several results) and showing the first known watch progress of the group.
internal class SearchResultsGridItem(
    val items: List<List<Pair<Site, Movie>>>,
    val catalog: CatalogModel,
    val all: List<Any?>,
    val shapes: ArtShapes,
    val player: PlaybackModel
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Work is skipped only when both scope and index are known unchanged and the composer
        // permits skipping.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                699646206, dirty, -1,
                "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)"
            )
        }
        val group = items[index]
        composer.startReplaceGroup(-1022141746)
        sourceInformation(composer, "C*413@28434L44,413@28480L23,412@28195L308:HomeScreens.kt#8pq53v")
        // Each group must hold at least one hit, since first() throws on an empty group.
        val primary = (group.first()).let { it.first to it.second }
        val primarySite = primary.first
        val hit = primary.second
        // Only the poster is borrowed from the first hit with a non-blank poster. Title and other
        // fields stay the primary hit's, and the hit is unchanged when every poster is blank.
        val enriched = (group
            .firstNotNullOfOrNull { if (it.second.poster.isNotBlank()) it else null })
            ?.let { peer -> hit.copy(poster = peer.second.poster) } ?: hit
        // A merged group shows "n sources". A lone hit is labelled with its site only when the
        // whole result list has more than one entry, and otherwise gets no label.
        val overlay = if (group.size > 1) {
            // Each branch opens its own group so that switching branches does not misalign
            // remembered state further down.
            composer.startReplaceGroup(-587155419)
            sourceInformation(composer, "412@28237L42")
            val result = stringResource(
                R.string.n_sources,
                arrayOf(group.size),
                composer,
                0
            )
            composer.endReplaceGroup()
            result
        } else if (all.size > 1) {
            composer.startReplaceGroup(-587153185)
            composer.endReplaceGroup()
            primarySite.name
        } else {
            composer.startReplaceGroup(-1021869630)
            composer.endReplaceGroup()
            null
        }
        // This is the first saved progress among the group's hits, in group order, and is null
        // when none of them has one.
        val watchFraction = group.firstNotNullOfOrNull { (site, movie) ->
            player.store.entry(site.key, movie.id)?.fraction
        }
        sourceInformationMarkerStart(composer, -587149113, "CC(remember):HomeScreens.kt#9igjgp")
        val selectChanged = composer.changedInstance(group) or composer.changedInstance(shapes) or
            composer.changedInstance(primarySite)
        // The callback is rebuilt only when group, shapes or primarySite changes instance.
        // Otherwise PosterCard gets the same object and can skip recomposition.
        var selectAction = composer.rememberedValue()
        if (selectChanged || selectAction == Composer.Companion.Empty) {
            selectAction = SearchResultsSelectAction(group, shapes, primarySite)
            composer.updateRememberedValue(selectAction)
        }
        val onSelect = selectAction as SearchResultsSelectAction
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, -587147662, "CC(remember):HomeScreens.kt#9igjgp")
        val openChanged = composer.changedInstance(catalog) or composer.changedInstance(group)
        var openAction = composer.rememberedValue()
        // This follows the same rule as the select callback, keyed on catalog and group.
        if (openChanged || openAction == Composer.Companion.Empty) {
            openAction = SearchResultsOpenAction(catalog, group)
            composer.updateRememberedValue(openAction)
        }
        val open = openAction as Function0<Unit>
        sourceInformationMarkerEnd(composer)
        PosterCard(
            catalog, enriched, overlay, watchFraction, 0.6666667f,
            onSelect, open, composer, 24576, 0
        )
        // This closes the group opened before the hit was read.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
