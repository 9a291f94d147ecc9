package dev.melvito.player

/**
 * What the player should be made of: let us decide, ask for liquid, ask for something cheaper,
 * or ask for nothing at all.
 */
enum class Material { AUTO, LIQUID, FROST, SOLID }
