/*
 * When its effect is disposed, unregisters this key handler from the model unless another handler
 * has replaced it.
 */
package dev.melvito.player

import android.view.KeyEvent
import androidx.compose.runtime.DisposableEffectResult

class ModelKeysResetOnDispose(
    private val model: PlaybackModel,
    private val onKey: (KeyEvent) -> Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        if (model.keys === onKey) model.keys = null
    }
}
