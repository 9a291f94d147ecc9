/*
 * Bundles a title's year, overview text, and poster and backdrop strings.
 */
package dev.melvito.player

data class TitleInfo(
    val title: String,
    val year: String,
    val overview: String,
    val poster: String,
    val backdrop: String,
)
