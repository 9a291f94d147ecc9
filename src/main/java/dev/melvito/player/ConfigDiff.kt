package dev.melvito.player

import dev.melvito.vod.Site

/** Sites added, removed, and broken between two configs. */
data class ConfigDiff(
    val added: List<Site>,
    val removed: List<Site>,
    val broken: List<Site>,
) {
    val empty get() = added.isEmpty() && removed.isEmpty() && broken.isEmpty()
}
