/*
 * Maps an index to contentType(items[i]) with private fields; bad indices throw.
 */
package dev.melvito.player

private class ImportSheetTypeOf(
    private val contentType: (Any?) -> Any?, private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
