package dev.melvito.player

import androidx.compose.runtime.MutableState

/** Load the source and close the picker on success; mark failure on miss. */
internal class SourceListSwitchClick(
    private val model: PlaybackModel,
    private val a: Alternative,
    private val close: () -> Unit,
    private val failedSwitch: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A false result keeps the picker open and sets failedSwitch; nothing here resets it to
        // false.
        if (model.switchSource(a.site, a.movie, a.lineIndex, a.episodeIndex)) close()
        else failedSwitch.value = true
    }
}
