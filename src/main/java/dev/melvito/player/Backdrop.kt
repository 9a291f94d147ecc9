package dev.melvito.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.IntSize

/**
 * A backdrop held as a [GraphicsLayer], with the origin and size it is drawn at.
 */
class Backdrop(internal val layer: GraphicsLayer) {
    /** Where the layer is placed and how large it is. */
    internal var origin by mutableStateOf(Offset.Zero)
    /**
     * Both are Compose state, so readers recompose when the layer moves or resizes.
     */
    internal var size by mutableStateOf(IntSize.Zero)
}
