package dev.melvito.player

import java.io.IOException

/** Raised when a manifest exceeds the size limit. */
class ManifestLimit : IOException("Manifest exceeds limit")
