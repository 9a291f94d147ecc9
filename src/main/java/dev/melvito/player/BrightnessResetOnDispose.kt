/*
 * Restores system-controlled brightness when a Compose effect is disposed, since a
 * screenBrightness of -1 drops the window's override.
 */
package dev.melvito.player

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

class BrightnessResetOnDispose(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.let { w ->
            w.attributes = w.attributes.also { it.screenBrightness = -1f }
        }
    }
}
