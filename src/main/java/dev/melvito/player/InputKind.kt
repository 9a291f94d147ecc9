package dev.melvito.player

/** The kind of media input that has been loaded. */
enum class InputKind { FILE_MP4, WEB_MP4, VOD_HLS, VOD_DASH, SHARE }
