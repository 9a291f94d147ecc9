/*
 * IOException signalling that network policy refused a media request.
 */
package dev.melvito.player

import java.io.IOException

class PolicyDenied : IOException("Media network policy")
