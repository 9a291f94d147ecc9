package dev.melvito.player

import java.io.IOException

/** The playlist parsed fine but is not an ended VOD playlist. */
class NotVod : IOException("Not an ended HLS playlist")
