package dev.melvito.player

/**
 * Private to this file, so only code in Panel.kt can refer to it.
 */
private enum class Panel { NONE, EPISODES, SPEED, SKIP, SOURCES, MORE, SUBTITLES, AUDIO, SUB_STYLE, QUALITY }
