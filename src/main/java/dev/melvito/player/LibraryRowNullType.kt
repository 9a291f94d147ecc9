/*
 * Gives every library item the same null content type.
 */
package dev.melvito.player

object LibraryRowNullType : Function1<LibraryItem, Nothing?> {
    override fun invoke(item: LibraryItem): Nothing? = null
}
