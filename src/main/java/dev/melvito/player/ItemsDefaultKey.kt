/*
 * Key function that ignores its item and always returns null.
 */
package dev.melvito.player

object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
