package dev.melvito.player

import dev.melvito.vod.Site

private class HiddenSitesKey2(
        private val key: (Site) -> Any,
        private val items: List<Site>,
    ) : (Int) -> Any {
        /**
         * Index must lie within items, or the list lookup throws.
         */
        override fun invoke(p1: Int): Any = key(items[p1])
    }
