/*
 * Shared look for the player screens: palette constants feed the Material dark scheme, and
 * reusable pieces build on them (formatting helpers, a press and focus modifier, artwork loading
 * and drawing, buttons, pills, headers, empty states and skeletons). Artwork flows Poster →
 * Artwork → artwork(), where produceState fetches the bitmap through model.io.picture. The result
 * then drives a fade-in, an optional ratio report and the choice between cropping and fitting.
 * Until art arrives, a tone block and the title's leading letters stand in. ember is a getter, so
 * melvitoColors and every accent fill read Look.accent each time they run rather than a copy taken
 * at startup.
 */
package dev.melvito.player

import android.graphics.Bitmap
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.melvito.vod.Movie
import java.util.concurrent.CancellationException

/** Poster tiles are ~2:3; episode/backdrop art is 16:9. */
const val PORTRAIT = 2f / 3f
/**
 * Width over height, so this is about 1.78. It is also compared with a loaded image's real ratio
 * in Artwork.
 */
const val LANDSCAPE = 16f / 9f

// — palette

val ink = Color(0xFF0D0A12) // app canvas
val raised = Color(0xFF18131D) // sheets, popovers
val tile = Color(0xFF241C2A) // cards resting
val hairline = Color(0x1FFFFFFF) // 12% white
val paper = Color(0xFFF6F2F4) // primary text + light controls
val muted = Color(0xFFB5AEB8) // secondary text
/**
 * Serves as the scheme's outline color in melvitoColors.
 */
val faint = Color(0xFF837A8B)

val onEmber = Color(0xFF2A1608) // text on the warm accent

/** The warm accent, read live from [Look.accent]. */
val ember: Color get() = Look.accent

val cyan = Color(0xFF7FD8E6) // sheet header icons
val subtle = Color(0xFF6E6676) // placeholder text
val accentAlt = Color(0xFF8FE3A8) // confirmation (copied)
val divider = Color(0x29FFFFFF) // 16% white
val onSurfaceDim = Color(0xFFA39CA8) // secondary icons and text on sheets
val onSurface = Color(0xFFEDE8EE) // text on sheets

/** Dark tones for placeholder art, picked per title by [toneFor]. */
private val placeholderTones = listOf(
    Color(0xFF2B3440),
    Color(0xFF3A2F36),
    Color(0xFF2C3A35),
    Color(0xFF3B3628),
    Color(0xFF2F2F44),
)

/** Dark Material theme with the melviTo palette slotted in. */
@Composable
fun melvitoColors(): ColorScheme = darkColorScheme(
    primary = ember,
    onPrimary = onEmber,
    secondary = ember,
    onSecondary = onEmber,
    background = ink,
    onBackground = paper,
    surface = raised,
    onSurface = paper,
    surfaceVariant = tile,
    onSurfaceVariant = muted,
    error = danger,
    outline = faint,
    outlineVariant = hairline,
    surfaceContainer = raised,
    surfaceContainerHigh = tile,
    surfaceContainerHighest = tile,
    surfaceContainerLow = raised,
)

/**
 * Declared after melvitoColors but only read when that function runs, by which time all top-level
 * values are initialized.
 */
val danger = Color(0xFFF98575)

// — icon path drawing: the glyphs live in [Glyph]; [glyph] just turns their SVG
//   path strings into vectors.

internal fun glyph(name: String, vararg d: String): ImageVector {
    // A 24dp icon with a 24x24 viewport, so path coordinates map one to one onto dp.
    val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
    // Each string becomes its own filled path. The black fill is only a base, since Icon draws it
    // with its tint.
    for (p in d) b.addPath(pathData = addPathNodes(p), fill = SolidColor(Color.Black))
    return b.build()
}

/** The app's icons, each a 24x24 path set. */
object Glyph {
    val play = glyph("play", "M8,5v14l11,-7z")
    val paste = glyph("paste", "M19,2h-4.18C14.4,0.84 13.3,0 12,0c-1.3,0 -2.4,0.84 -2.82,2H5c-1.1,0 -2,0.9 -2,2v16c0,1.1 0.9,2 2,2h14c1.1,0 2,-0.9 2,-2V4c0,-1.1 -0.9,-2 -2,-2zM12,2c0.55,0 1,0.45 1,1s-0.45,1 -1,1 -1,-0.45 -1,-1 0.45,-1 1,-1zM19,20H5V4h2v3h10V4h2v16z")
    val history = glyph("history", "M13,3c-4.97,0 -9,4.03 -9,9H1l3.89,3.89 0.07,0.14L9,12H6c0,-3.87 3.13,-7 7,-7s7,3.13 7,7 -3.13,7 -7,7c-1.93,0 -3.68,-0.79 -4.94,-2.06l-1.42,1.42C8.27,19.99 10.51,21 13,21c4.97,0 9,-4.03 9,-9s-4.03,-9 -9,-9zM12,8v5l4.28,2.54 0.72,-1.21 -3.5,-2.08V8H12z")
    val copy = glyph("copy", "M16,1H4c-1.1,0 -2,0.9 -2,2v14h2V3h12V1zM19,5H8c-1.1,0 -2,0.9 -2,2v14c0,1.1 0.9,2 2,2h11c1.1,0 2,-0.9 2,-2V7c0,-1.1 -0.9,-2 -2,-2zM19,21H8V7h11v14z")
    val folder = glyph("folder", "M10,4H4c-1.1,0 -1.99,0.9 -1.99,2L2,18c0,1.1 0.9,2 2,2h16c1.1,0 2,-0.9 2,-2V8c0,-1.1 -0.9,-2 -2,-2h-8l-2,-2z")
    val lock = glyph("lock", "M18,8h-1V6c0,-2.76 -2.24,-5 -5,-5S7,3.24 7,6v2H6c-1.1,0 -2,0.9 -2,2v10c0,1.1 0.9,2 2,2h12c1.1,0 2,-0.9 2,-2V10c0,-1.1 -0.9,-2 -2,-2zM12,17c-1.1,0 -2,-0.9 -2,-2s0.9,-2 2,-2 2,0.9 2,2 -0.9,2 -2,2zM15.1,8H8.9V6c0,-1.71 1.39,-3.1 3.1,-3.1 1.71,0 3.1,1.39 3.1,3.1v2z")
    val moreHoriz = glyph("moreHoriz", "M6,10c-1.1,0 -2,0.9 -2,2s0.9,2 2,2 2,-0.9 2,-2 -0.9,-2 -2,-2zM18,10c-1.1,0 -2,0.9 -2,2s0.9,2 2,2 2,-0.9 2,-2 -0.9,-2 -2,-2zM12,10c-1.1,0 -2,0.9 -2,2s0.9,2 2,2 2,-0.9 2,-2 -0.9,-2 -2,-2z")
}

// — formatting ---------------------------------------------------------------

/** 1:23, or 1:05:09 past the hour; rounded to the nearest second. */
fun clock(ms: Long): String {
    // Adding 500 before integer division rounds to the nearest second; negative input clamps to 0
    // and shows "0:00". Example: 65_499 ms gives 65_999 / 1000 = 65 s, shown as "1:05".
    val s = (ms.coerceAtLeast(0) + 500) / 1_000
    // Example: 3_909_000 ms gives 3909 s, so h = 1, m = 309 / 60 = 5, sec = 9, shown as "1:05:09".
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    // The hour field appears only when h > 0. Minutes are unpadded when there is no hour and
    // padded to two digits after one.
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}

/**
 * Blank parts are dropped before joining, so meta("2021", "", "PG") gives "2021  ·  PG" and
 * all-blank input gives an empty string.
 */
fun meta(vararg parts: String): String = parts.filter { !it.isBlank() }.joinToString("  ·  ")

// — interaction --------------------------------------------------------------

/** Press feedback: a quick scale-down on press, and a slight lift plus a focus
 *  ring on focus. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Modifier.pressable(onClick: () -> Unit, onLongClick: (() -> Unit)? = null, onClickLabel: String? = null): Modifier {
    // Remembered so pressed and focused state survive recomposition; each call site gets its own
    // source.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val focused by source.collectIsFocusedAsState()
    // Pressed wins over focused because the when checks it first. Both targets animate over 140
    // ms.
    val scale by animateFloatAsState(
        when { pressed -> 0.965f; focused -> 1.05f; else -> 1f },
        animationSpec = tween(140), label = "press",
    )
    // graphicsLayer scales only the drawing, not the layout, so neighbours never shift. The ring
    // is drawn after it and scales too. With indication = null, this scale and ring are the only
    // visual feedback.
    return this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .then(if (focused) Modifier.border(2.dp, paper, RoundedCornerShape(12.dp)) else Modifier)
        .combinedClickable(interactionSource = source, indication = null, onClick = onClick, onLongClick = onLongClick, onClickLabel = onClickLabel)
}

// — artwork ------------------------------------------------------------------

/** Loads a picture URL through [CatalogIO]. Null while loading, on failure, or
 *  when there is no URL (so the caller paints a color block instead). */
@Composable
fun artwork(model: CatalogModel, url: String): Bitmap? =
    produceState<Bitmap?>(null, url) {
        // produceState's holder is not keyed on url, so without this reset the previous URL's
        // bitmap would stay on screen while the new one loads.
        value = null
        // Blank URLs never hit the network and leave the value null.
        if (url.isBlank()) return@produceState
        try {
            value = model.io.picture(url)
        } catch (e: Exception) {
            // Cancellation is rethrown so the effect can stop when url changes or the caller
            // leaves composition. Every other failure is swallowed and leaves null.
            if (e is CancellationException) throw e
        }
    }.value

/** Deterministic placeholder tone for a name — a calm hashed color block. */
fun toneFor(name: String): Color =
    placeholderTones[((name.hashCode() and 0x7fffffff) % placeholderTones.size)]


/** Artwork block: the fetched art on a deterministic color base, with the title's
 *  first letters as a placeholder until it loads. */
@Composable
fun Artwork(
    model: CatalogModel, url: String, title: String, modifier: Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(10.dp),
    placeholder: Boolean = true, // draw the letter placeholder when there's no art
    ratio: Float? = null, // the layout ratio, to decide wide vs tall art
    onRatio: ((Float) -> Unit)? = null, // report the art's real ratio
) {
    // Null until loaded; a new url clears it first.
    val bitmap = artwork(model, url)
    // Fade art in once the bitmap arrives.
    val revealAlpha by animateFloatAsState(if (bitmap != null) 1f else 0f, label = "fade", animationSpec = tween(260))
    // Report the art's real aspect ratio to the caller.
    val artRatio = bitmap?.let { it.width.toFloat() / it.height.coerceAtLeast(1) }
    // Runs once per url, and only once a bitmap exists. The height is floored at 1 above, so the
    // ratio never divides by zero.
    if (artRatio != null && onRatio != null) LaunchedEffect(url) { onRatio(artRatio) }
    // Art far off the tile's shape is drawn whole (Fit) over a blurred, cropped
    // copy of itself instead of being cropped to a sliver.
    val wrongShape = artRatio != null && ratio != null && artRatio / ratio !in 0.72f..1.4f
    // The base color comes from model.io.colorOf when it has one for the URL, otherwise from
    // toneFor(title). toneFor masks the hash to non-negative before the modulo, so the same title
    // always gets the same of the five tones.
    val baseColor = model.io.colorOf(url)?.let(::Color) ?: toneFor(title)
    Box(modifier.clip(shape).background(baseColor), contentAlignment = Alignment.Center) {
        // The letters vanish as soon as the bitmap arrives, while the art fades in from zero, so
        // the base color shows through during the fade. An empty title draws no letters.
        if (placeholder && bitmap == null) {
            // The placeholder: the title's leading letters, large and faint.
            Text(title.take(2), fontSize = 28.sp, fontWeight = FontWeight.Light, color = paper.copy(alpha = 0.55f), maxLines = 1)
        }
        if (bitmap != null) {
            val art = bitmap.asImageBitmap()
            if (wrongShape) {
                // Blurred, cropped and held at 55% of the reveal alpha, this copy fills the box
                // behind the fitted image.
                Image(
                    art, contentDescription = null, modifier = Modifier.matchParentSize()
                        .blur(24.dp).graphicsLayer { alpha = revealAlpha * 0.55f },
                    contentScale = ContentScale.Crop,
                )
                Image(art, contentDescription = null, modifier = Modifier.matchParentSize().graphicsLayer { alpha = revealAlpha }, contentScale = ContentScale.Fit)
            } else {
                Image(art, contentDescription = null, modifier = Modifier.matchParentSize().graphicsLayer { alpha = revealAlpha }, contentScale = ContentScale.Crop)
            }
        }
    }
}


/** Artwork box at [ratio] (the width/height this surface wants; PORTRAIT or LANDSCAPE). */
@Composable
fun Poster(model: CatalogModel, movie: Movie, mod: Modifier, ratio: Float = PORTRAIT, onRatio: ((Float) -> Unit)? = null) =
    Artwork(model, movie.poster, movie.name, mod.aspectRatio(ratio), ratio = ratio, onRatio = onRatio)

// — shared primitives: controls stay light; tiles are composed in place ----------

/** A small glass pill label. */
@Composable
fun CornerBadge(text: String, modifier: Modifier = Modifier) {
    // 50 is a percentage, so the ends are fully round at any text width.
    val shape = RoundedCornerShape(50)
    // Clip and glass come before padding, so the glass covers the padded area too.
    Text(
        text, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Medium,
        color = paper, style = Type.caption.copy(fontSize = 11.sp, lineHeight = 14.sp),
        modifier = modifier.clip(shape).glass(shape, strong = true).padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/** A thin 3dp progress track with a rounded accent fill. [progress] is clamped
 *  to 0..1; the track still shows when the fill is empty. */
@Composable
fun ProgressLine(progress: Float, modifier: Modifier = Modifier, trackColor: Color = Color.White.copy(alpha = 0.22f)) {
    // Clipping the track clips the fill inside it, so both get round ends.
    Box(modifier.height(3.dp).clip(CircleShape).background(trackColor), contentAlignment = Alignment.TopStart) {
        // The fraction sets the fill width, so 0.25 fills a quarter of the track; 0 leaves only
        // the track.
        Box(Modifier.fillMaxHeight().fillMaxWidth(progress.coerceIn(0f, 1f)).background(ember))
    }
}

/** The primary action: a paper button with dark text. Leading [vector] is optional. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, vector: ImageVector? = Glyph.play, enabled: Boolean = true) =
    Button(
        onClick, modifier.heightIn(min = 48.dp), enabled = enabled, shape = RoundedCornerShape(12.dp),
        contentPadding = PaddingValues(horizontal = 22.dp, vertical = 12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = paper, contentColor = ink),
    ) {
        // The vector defaults to Glyph.play; pass null for a text-only button.
        if (vector != null) {
            Icon(vector, contentDescription = null, modifier = Modifier.size(22.dp)); Spacer(Modifier.width(8.dp))
        }
        Text(text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 1)
    }

/** The quiet companion: a translucent white button. */
@Composable
fun GhostButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, vector: ImageVector? = null) =
    Button(
        onClick, modifier.heightIn(min = 48.dp), shape = RoundedCornerShape(12.dp),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(alpha = 0.12f), contentColor = paper),
    ) {
        // This button has no enabled parameter, so it is always clickable.
        if (vector != null) {
            Icon(vector, contentDescription = null, modifier = Modifier.size(20.dp)); Spacer(Modifier.width(8.dp))
        }
        Text(text, fontWeight = FontWeight.Medium, fontSize = 15.sp, maxLines = 1)
    }

/** A tappable chip: paper when [selected], [tile] otherwise. */
@Composable
fun Pill(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, leadingIcon: (@Composable () -> Unit)? = null) =
    Surface(
        onClick, modifier.heightIn(min = 36.dp), shape = RoundedCornerShape(18.dp),
        color = if (selected) paper else tile, contentColor = if (selected) ink else paper,
    ) {
        // Surface takes onClick directly, so the whole chip is the touch target at no less than
        // 36dp tall.
        Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The 6dp gap is added only when an icon is given, so text-only chips carry no extra
            // space.
            leadingIcon?.let {
                it(); Spacer(Modifier.width(6.dp))
            }
            Text(text, style = Type.label, maxLines = 1)
        }
    }

/** Section title with an optional trailing action. */
@Composable
fun SectionHeader(text: String, modifier: Modifier = Modifier, trailing: (@Composable () -> Unit)? = null) =
    Row(modifier.fillMaxWidth().heightIn(min = 40.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the title take all free width and pushes the trailing content to the
        // end.
        Text(text, style = Type.section, color = paper, modifier = Modifier.weight(1f))
        trailing?.invoke()
    }

/** Centered friendly message with an optional action. */
@Composable
fun EmptyState(vector: ImageVector, title: String, message: String? = null, modifier: Modifier = Modifier, action: (@Composable () -> Unit)? = null) =
    Column(
        modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon sits in a 64dp tile circle, tinted muted.
        Box(Modifier.size(64.dp).clip(CircleShape).background(tile), contentAlignment = Alignment.Center) {
            Icon(vector, contentDescription = null, tint = muted, modifier = Modifier.size(30.dp))
        }
        Text(title, style = Type.title.copy(fontSize = 18.sp), color = paper)
        // Without a message, the spacedBy gap falls straight from title to action.
        if (message != null) {
            Text(message, style = Type.body, color = muted, textAlign = TextAlign.Center)
        }
        action?.invoke()
    }

/** Rounded placeholder block that pulses in [tile] while content loads. */
@Composable
fun Skeleton(modifier: Modifier) {
    // Each Skeleton owns its own transition, so separate skeletons pulse independently.
    val pulse = rememberPulseAlpha()
    // Only the alpha of tile changes; the shape stays a fixed 10dp rounded block.
    Box(modifier.clip(RoundedCornerShape(10.dp)).background(tile.copy(alpha = pulse)))
}

/**
 * Returns the current alpha of a 0.45 → 1 pulse, where each direction takes 900 ms and Reverse
 * makes a full cycle 1.8 s.
 */
@Composable
private fun rememberPulseAlpha(): Float {
    val t = rememberInfiniteTransition(label = "skeleton")
    val a by t.animateFloat(
        initialValue = 0.45f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "pulse",
    )
    // The value is read during composition, so the calling Skeleton recomposes on every animation
    // frame.
    return a
}
