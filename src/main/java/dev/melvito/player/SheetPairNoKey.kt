/*
 * A function value that discards its argument and always returns null.
 */
package dev.melvito.player

private val SheetPairNoKey: (Any?) -> Nothing? = { null }
