/*
 * Enumerates the states that jar setup can be in.
 */
package dev.melvito.player

enum class JarSetup { IDLE, PERMISSION, INSTALLING, DONE, STOPPED, MANUAL }
