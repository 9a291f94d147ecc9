/*
 * Maps an index to key(items[i]); an out-of-range index throws.
 */
package dev.melvito.player

private class ImportSheetKeyLookup(
    val key: (Any?) -> Any?, val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
