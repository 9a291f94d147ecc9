/*
 * A fixed set of ten issue kinds with no extra data.
 */
package dev.melvito.player

enum class Issue { NETWORK, POLICY, ACCESS, LIVE, PROTECTED, FORMAT, FILE, TIMEOUT, OTHER, UNRESOLVED }
