/*
 * Maps an index to contentType(items[i]); indices outside the list throw.
 */
package dev.melvito.player

private class ImportSheetTypeLookup(
    val contentType: (Any?) -> Any?, val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
