/*
 * Aspect callback that always samples the aspect for the shelf's site.
 */
package dev.melvito.player

internal class ShelfSampler constructor(
    private val shapes: ArtShapes,
    private val shelf: Shelf,
) : (Float) -> Unit {
    override fun invoke(aspect: Float) {
        shapes.sample(shelf.site, aspect)
    }
}
