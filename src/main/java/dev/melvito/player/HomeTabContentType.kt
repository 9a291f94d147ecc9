package dev.melvito.player

private class HomeTabContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(p1: Int): Any = contentType(items[p1])
}
