/*
 * A function object that ignores its argument and always returns null.
 */
package dev.melvito.player

private object ImportSheetEmptyType : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
