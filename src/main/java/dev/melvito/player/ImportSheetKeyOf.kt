/*
 * Maps an index to key(items[i]) with private fields; bad indices throw.
 */
package dev.melvito.player

private class ImportSheetKeyOf(
    private val key: (Any?) -> Any?, private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
