/*
 * IOException reporting that protected media is not supported here.
 */
package dev.melvito.player

import java.io.IOException

class ProtectedMedia : IOException("Protected media not supported")
