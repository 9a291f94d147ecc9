/*
 * Commits a time proportional to where the bar is tapped, e.g. a quarter of a 200,000 duration
 * gives 50,000; taps are ignored while the duration is not positive.
 */
package dev.melvito.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SeekBarTapHandler(
    private val dur: Long,
    private val commit: (Long) -> Unit,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(
            onTap = { p -> if (dur > 0) commit(((p.x / scope.size.width).coerceIn(0f, 1f) * dur).toLong()) },
        )
    }
}
