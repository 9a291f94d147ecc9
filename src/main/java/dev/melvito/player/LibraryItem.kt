/*
 * A library movie or series entry; a series at path x gets id lib:s:x.
 */
package dev.melvito.player

data class LibraryItem(val series: Boolean, val title: String, val year: String, val path: String, val seasons: List<String> = emptyList(), val poster: String = "") {
    val id get() = (if (series) "lib:s:" else "lib:m:") + path
}
