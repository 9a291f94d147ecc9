/*
 * Aspect callback that passes the aspect ratio to shapes.sample for its site, but only when the
 * group holds exactly one entry.
 */
package dev.melvito.player

import dev.melvito.vod.Movie
import dev.melvito.vod.Site

internal class GroupSampler constructor(
    private val group: List<Pair<Site, Movie>>,
    private val shapes: ArtShapes,
    private val site: Site,
) : (Float) -> Unit {
    override fun invoke(aspect: Float) {
        if (group.size == 1) shapes.sample(site, aspect)
    }
}
