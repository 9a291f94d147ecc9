/*
 * A press handler that waits until the press ends, whether released or cancelled, then turns
 * hold-to-boost off on the model.
 */
package dev.melvito.player

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

internal class PressBoostGesture(
    private val model: PlaybackModel,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        scope.tryAwaitRelease()
        model.boost(false)
    }
}
