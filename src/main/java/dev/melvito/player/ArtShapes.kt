package dev.melvito.player

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.melvito.vod.Site
import dev.melvito.vod.SiteKind
import kotlin.math.absoluteValue

/**
 * Which shell each site's covers want: wide or vertical.
 *
 * The shape is learned from the art that comes back: cover ratios are sampled
 * per site and the result is persisted.
 */
class ArtShapes private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("art_shape_v1", Context.MODE_PRIVATE)

    private var known: Map<String, Boolean> by mutableStateOf(
        prefs.all.mapNotNull { (k, v) -> (v as? Boolean)?.let { k to it } }.toMap(),
    )

    private val samples = HashMap<String, MutableList<Float>>()

    /**
     * Distinct sites whose strings hash alike share one stored shape.
     */
    private fun id(site: Site) =
        Integer.toHexString("${site.kind}|${site.api}|${site.ext}".hashCode())

    /** Whether [site] wants the wide card. Unknown sites are wide only for [SiteKind.BILI]. */
    fun wide(site: Site): Boolean = known[id(site)] ?: (site.kind == SiteKind.BILI)

    /**
     * Feed one decoded cover's width/height. At most [SAMPLES] are kept; from
     * [MIN] samples on, their median decides the shape.
     */
    fun sample(site: Site, ratio: Float) {
        // NaN compares false to everything, so this also screens NaN, Infinity,
        // zero and negatives.
        if (!(ratio > 0f && ratio.absoluteValue <= Float.MAX_VALUE)) return
        val key = id(site)
        val s = samples.getOrPut(key) { mutableListOf() }
        // After SAMPLES ratios, later covers are ignored for this process, so the shape stays
        // settled.
        if (s.size >= SAMPLES) return
        s += ratio
        if (s.size >= MIN) {
            // Judge the median, not the mean, so an odd banner doesn't switch the site.
            val median = s.sorted()[s.size / 2]
            // A 16:9 cover (1.78) is wide; a 2:3 poster (0.67) is vertical.
            val wide = median > 1.2f
            // Writing only on change avoids needless recomposition and prefs writes.
            if (known[key] != wide) {
                known = known + (key to wide)
                prefs.edit().putBoolean(key, wide).apply()
            }
        }
    }

    companion object {
        private const val MIN = 4
        private const val SAMPLES = 8

        @Volatile private var instance: ArtShapes? = null

        fun get(context: Context): ArtShapes =
            instance ?: synchronized(this) {
                // The application context keeps the singleton from holding an Activity.
                instance ?: ArtShapes(context.applicationContext).also { instance = it }
            }
    }
}
