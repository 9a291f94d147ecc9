/*
 * A function object that discards its argument and always returns null.
 */
package dev.melvito.player

private object ImportSheetNoType : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
