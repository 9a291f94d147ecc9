/*
 * Lists seven update stages, from IDLE through DONE or FAILED.
 */
package dev.melvito.player

enum class UpdateStep {
    IDLE,
    DOWNLOADING,
    VERIFYING,
    PERMISSION,
    INSTALLING,
    DONE,
    FAILED,
}
