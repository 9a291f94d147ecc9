/*
 * Defines six Compose text styles, from the 34sp display style down to the 12sp caption style.
 * Each style pairs its font size with a fixed line height.
 */
package dev.melvito.player

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The app's type scale. Letter-spacing only at Display (−0.5sp); all other steps
 * use the font default.
 */
object Type {
    val display = TextStyle(
        fontSize = 34.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = (-0.5).sp,
        lineHeight = 40.sp,
    )
    val title = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 28.sp,
    )
    val section = TextStyle(
        fontSize = 19.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 24.sp,
    )
    /**
     * Body and caption leave the weight unset, so it comes from whatever style they are merged
     * with.
     */
    val body = TextStyle(
        fontSize = 15.sp,
        lineHeight = 22.sp,
    )
    val label = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 18.sp,
    )
    val caption = TextStyle(
        fontSize = 12.sp,
        lineHeight = 16.sp,
    )
}
