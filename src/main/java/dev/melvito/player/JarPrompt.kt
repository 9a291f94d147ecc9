/*
 * Pairs a list of source strings with a count of sites.
 */
package dev.melvito.player

data class JarPrompt(val sources: List<String>, val sites: Int)
