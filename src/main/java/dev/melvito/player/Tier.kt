/*
 * Lists three tiers, in the order declared.
 */
package dev.melvito.player

enum class Tier { LIQUID, FROST, SOLID }
