/*
 * Single shared function that returns null for every item it receives.
 */
package dev.melvito.player

public object SearchResultsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
