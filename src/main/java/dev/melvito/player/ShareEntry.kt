package dev.melvito.player

/// An entry of a share listing.
data class ShareEntry(
    val name: String,
    val path: String,
    val folder: Boolean,
    val size: Long = 0,
    val poster: String = "",
    val title: Boolean = false,
)
