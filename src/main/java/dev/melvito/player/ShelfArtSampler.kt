/*
 * Passes each aspect ratio it receives to shapes.sample, together with the shelf's site.
 */
package dev.melvito.player

private class ShelfArtSampler(
    private val shapes: ArtShapes,
    private val shelf: Shelf,
) : (Float) -> Unit {
    override fun invoke(aspect: Float) {
        shapes.sample(shelf.site, aspect)
    }
}
