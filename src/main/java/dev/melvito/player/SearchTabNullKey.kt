package dev.melvito.player

// Returns null for every item.
internal class SearchTabNullKey : Function1<Any?, Nothing?> {
    /**
     * The argument is ignored, and the Nothing? return type permits only null.
     */
    override fun invoke(it: Any?): Nothing? = null
}
