/*
 * Gives every share entry the same null content type.
 */
package dev.melvito.player

object PosterRowNullType : Function1<ShareEntry, Nothing?> {
    override fun invoke(item: ShareEntry): Nothing? = null
}
