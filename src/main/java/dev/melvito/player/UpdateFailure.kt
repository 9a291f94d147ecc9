/*
 * Carries an UpdateError as an IOException whose message is the enum's name.
 */
package dev.melvito.player

import java.io.IOException

internal class UpdateFailure(val error: UpdateError) : IOException(error.name)
