/*
 * Click callback for one episode: it keeps episode index i, line li, site, movie and the
 * unplayable flag, and forwards them to play.
 */
package dev.melvito.player

import androidx.compose.runtime.MutableState
import dev.melvito.vod.Movie
import dev.melvito.vod.Site

internal class EpisodeItemPlay(
    private val i: Int,
    private val player: PlaybackModel,
    private val site: Site,
    private val movie: Movie,
    private val li: Int,
    private val unplayable: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    play(player, site, movie, li, unplayable, i)
  }
}
