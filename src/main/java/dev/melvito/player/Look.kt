package dev.melvito.player

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * Two independent settings: the material and the accent. The actual treatment (blur or flat) is
 * derived from the material, then gated by the tier the device can actually afford.
 */
object Look {
    private var prefs: SharedPreferences? = null

    var material: Material by mutableStateOf(Material.AUTO)
        private set

    var accentChoice: Accent by mutableStateOf(Accent.APRICOT)
        private set

    /** Best tier this device supports — the ceiling for [Material.AUTO]. */
    var best: Tier by mutableStateOf(Tier.SOLID)
        private set

    /** The live brand color every accent surface reads. */
    val accent: Color get() = Color(accentChoice.argb)

    /** The tier actually used to paint right now. */
    val tier: Tier get() = resolve(material)

    /**
     * AUTO follows the device ceiling in best; an explicit FROST or LIQUID ignores that ceiling
     * and drops to SOLID only when blur is unavailable.
     */
    fun resolve(m: Material): Tier = when (m) {
        Material.AUTO -> best
        Material.SOLID -> Tier.SOLID
        Material.FROST -> if (blurSupported) Tier.FROST else Tier.SOLID
        Material.LIQUID -> if (blurSupported) Tier.LIQUID else Tier.SOLID
    }

    fun load(context: Context) {
        val p = context.applicationContext.getSharedPreferences("appearance", Context.MODE_PRIVATE)
        prefs = p
        // A missing or unrecognised stored name falls back to the default instead of throwing, as
        // Material.valueOf would.
        material = Material.entries.firstOrNull { it.name == p.getString("material", null) }
            ?: Material.AUTO
        accentChoice = Accent.entries.firstOrNull { it.name == p.getString("accent", null) }
            ?: Accent.APRICOT
        val leanback = context.packageManager
            .hasSystemFeature("android.software.leanback")
        val am = context.getSystemService(ActivityManager::class.java)
        // A null ActivityManager counts as not low-RAM.
        val lowRam = am?.isLowRamDevice == true
        // Liquid needs API 33 on a non-TV, non-low-RAM device; otherwise fall back to frost or flat.
        best = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !leanback && !lowRam) {
            Tier.LIQUID
        } else if (blurSupported && !lowRam) {
            Tier.FROST
        } else {
            Tier.SOLID
        }
    }

    /**
     * Before load() runs, prefs is null, so the choice applies for this session but is not saved.
     */
    fun updateMaterial(m: Material) {
        material = m
        prefs?.edit()?.putString("material", m.name)?.apply()
    }

    fun updateAccent(a: Accent) {
        accentChoice = a
        prefs?.edit()?.putString("accent", a.name)?.apply()
    }

    /** Blur is assumed to be available on every device. */
    val blurSupported: Boolean
        get() = true
}
