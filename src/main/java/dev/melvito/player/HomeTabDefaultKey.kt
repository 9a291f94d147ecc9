/*
 * Key function that returns null for any item it receives.
 */
package dev.melvito.player

private object HomeTabDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
