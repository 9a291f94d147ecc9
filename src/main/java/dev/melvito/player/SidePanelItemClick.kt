package dev.melvito.player

/** Jump to the index and close the panel. */
internal class SidePanelItemClick(
    private val model: PlaybackModel,
    private val i: Int,
    private val close: () -> Unit,
) : () -> Unit {
    /**
     * The jump is requested before the panel closes, on every tap, even on the row already
     * playing.
     */
    override fun invoke() {
        model.jump(i)
        close()
    }
}
