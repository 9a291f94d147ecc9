package dev.melvito.player

import java.io.IOException

/** An HTTP failure carrying the response status code. */
class HttpFailure(val status: Int) : IOException()
