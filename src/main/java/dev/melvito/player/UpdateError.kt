/*
 * Lists nine kinds of update failure, which UpdateFailure carries.
 */
package dev.melvito.player

enum class UpdateError {
    PERMISSION,
    DOWNLOAD,
    HASH,
    INVALID,
    SIGNATURE,
    CANCELLED,
    INCOMPATIBLE,
    STORAGE,
    INSTALL,
}
