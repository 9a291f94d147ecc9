/*
 * Collects index pairs and, once they show the list is near its end, asks the catalog to load more
 * for each eligible shelf.
 */
package dev.melvito.player

import kotlinx.coroutines.flow.FlowCollector

internal class SearchPageLoader constructor(
    private val catalog: CatalogModel,
    private val siteFilter: String?,
) : FlowCollector<Pair<Int?, Int>> {
    override suspend fun emit(value: Pair<Int?, Int>) {
        val (first, last) = value
        // A null first index or a non-positive last value means there is nothing to check yet.
        if (first == null || last <= 0) return
        // Only load more once the list is scrolled close to its end.
        if (first < last - 4) return
        // With last at 20, a first of 16 or more loads and 15 does not. Shelves qualify only if
        // they match the filter (null matches all), have more, are idle, have no error and already
        // hold movies.
        catalog.shelves.filter { siteFilter == null || it.site.key == siteFilter }
            .filter { it.more && !it.busy && it.error == null && it.movies.isNotEmpty() }
            .forEach { catalog.load(it.site.key) }
    }
}
