/*
 * Lists the four tabs, in the order declared.
 */
package dev.melvito.player

enum class Tab { HOME, SEARCH, SHARES, MORE }
