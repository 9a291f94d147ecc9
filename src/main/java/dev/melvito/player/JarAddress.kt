/*
 * Reads a site's jar address: ext up to its first newline, then up to any semicolon.
 */
package dev.melvito.player

import dev.melvito.vod.Site

val Site.jarAddress: String get() = ext.substringBefore('\n').substringBefore(';')
