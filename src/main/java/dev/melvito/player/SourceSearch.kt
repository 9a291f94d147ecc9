/*
 * Holds a search's found alternatives plus the pending and failed sets.
 */
package dev.melvito.player

data class SourceSearch(
    val key: String,
    val found: List<Alternative> = emptyList(),
    val pending: Set<String> = emptySet(),
    val failed: Set<String> = emptySet(),
)
