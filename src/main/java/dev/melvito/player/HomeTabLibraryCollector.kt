package dev.melvito.player

import kotlinx.coroutines.flow.FlowCollector

internal class HomeTabLibraryCollector(
    private val catalog: CatalogModel,
) : FlowCollector<Pair<Int?, Int>> {
    override suspend fun emit(value: Pair<Int?, Int>) {
        val lastVisible = value.first
        val total = value.second
        // Load the next page once the last visible index is within four of the end.
        if (lastVisible != null) {
            // With total 20, index 16 or more triggers.
            if (lastVisible >= total - 4) {
                // Needs a library with more pages, not busy, no error, and movies already loaded.
                catalog.library?.let { library ->
                    if (library.more && !library.busy && library.error == null && library.movies.isNotEmpty()) {
                        catalog.loadLibrary()
                    }
                }
            }
        }
    }
}
