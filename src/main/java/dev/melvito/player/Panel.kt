package dev.melvito.player

/** The side panel shown over playback. */
internal enum class Panel { NONE, EPISODES, SPEED, SKIP, SOURCES, MORE, SUBTITLES, AUDIO, SUB_STYLE, QUALITY }
