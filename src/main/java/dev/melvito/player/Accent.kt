package dev.melvito.player

/**
 * The ambient accent colour, as ARGB.
 */
enum class Accent(val argb: Long) {
    /**
     * Alpha byte 0xFF makes every accent fully opaque.
     */
    APRICOT(0xFFFFC58AL),
    CORAL(0xFFFA8575L),
    MIST(0xFFF7F2F4L),
}
