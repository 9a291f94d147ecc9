package dev.melvito.player

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.coerceIn

/**
 * Touch-scrub the seekbar. [scrub] is called with the position under the
 * finger while dragging, [commit] once on release. A cancelled gesture
 * commits [pos].
 */
internal suspend fun PointerInputScope.seekBarDrag(
    dur: Long,
    scrub: (Long) -> Unit,
    dragging: MutableState<Boolean>,
    dragX: MutableState<Float>,
    commit: (Long) -> Unit,
    pos: Long,
) = detectHorizontalDragGestures(
    onDragStart = { off ->
        dragging.value = true
        dragX.value = off.x
        if (dur > 0) scrub(((off.x / size.width).coerceIn(0f, 1f) * dur).toLong())
    },
    onDragEnd = {
        dragging.value = false
        if (dur > 0) commit(((dragX.value / size.width).coerceIn(0f, 1f) * dur).toLong())
    },
    onDragCancel = { dragging.value = false; commit(pos) },
    onHorizontalDrag = { c, dx ->
        c.consume()
        dragX.value = (dragX.value + dx).coerceIn(0f, size.width.toFloat())
        if (dur > 0) scrub((dragX.value / size.width * dur).toLong())
    },
)
