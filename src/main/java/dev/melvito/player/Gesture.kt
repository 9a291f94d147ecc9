package dev.melvito.player

/** What a pointer sequence asks the player to do. */
sealed interface Gesture {
    /** Seek to [target]; [delta] is the relative change. */
    data class Seek(
        val target: Long,
        val delta: Long,
    ) : Gesture

    /** Play/pause, with the position [at]. */
    data class Toggle(
        val playing: Boolean,
        val at: Long,
    ) : Gesture

    /** Volume or brightness level. */
    data class Level(
        val volume: Boolean,
        val value: Float,
    ) : Gesture

    /** Skip forward or back by [seconds]. */
    data class Jump(
        val forward: Boolean,
        val seconds: Int,
        val at: Long,
    ) : Gesture
}
