package dev.melvito.player

/** Load state of a share listing. */
internal sealed interface Listing {
    data object Loading : Listing
    data class Failed(val reason: Int) : Listing
    /**
     * An empty list here is still a successful load, distinct from Failed.
     */
    data class Ready(val entries: List<ShareEntry>) : Listing
}
