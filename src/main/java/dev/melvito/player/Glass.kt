/*
 * Draws translucent panel and droplet surfaces whose look depends on the current Look.tier. A
 * backdrop source redraws its content into a Backdrop's graphics layer on every draw and publishes
 * the subtree's root position and whole-pixel size. A glass surface given that backdrop re-records
 * the layer into a private layer, shifted by the difference in root positions and carrying a
 * blur-and-saturation RenderEffect, and clips it to its shape. It then paints the tier's sheen,
 * glows or flat fill, and an inner rim. The blurred copy shows whatever the backdrop layer last
 * recorded, and blurring is skipped until the source has reported a non-zero size.
 */
package dev.melvito.player

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Shader
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.max

private val SolidPanel = Color(0xFF261D2D)
private val FrostPanel = Color(0xAD221829)
private val SolidDrop = Color(0xFF3A2F42)

@Composable
fun rememberBackdrop(): Backdrop {
    val layer = rememberGraphicsLayer()
    // Keyed on the layer instance, so a new Backdrop is made only when the remembered layer
    // changes.
    return remember(layer) { Backdrop(layer) }
}

/**
 * Records this content into [backdrop]'s layer and draws that layer in place.
 * Tracks this subtree's root offset and size. No-op without a backdrop.
 */
fun Modifier.backdropSource(backdrop: Backdrop?): Modifier {
    // Returning the receiver unchanged lets callers pass the nullable result of
    // rememberBackdropIfBlurring straight in.
    if (backdrop == null) return this
    return this
        .onGloballyPositioned { backdrop.origin = it.positionInRoot() }
        .drawWithContent {
            // The subtree is drawn into the shared layer rather than directly, then the layer is
            // drawn in place, so the content still shows and the same recording is what glass
            // surfaces sample.
            backdrop.layer.record { this@drawWithContent.drawContent() }
            drawLayer(backdrop.layer)
            val s = IntSize(size.width.toInt(), size.height.toInt())
            // Assigned only when the truncated size differs, so an unchanged frame does not
            // rewrite it.
            if (backdrop.size != s) backdrop.size = s
        }
}

/**
 * A backdrop only when glass actually blurs content; null for [Tier.SOLID].
 */
@Composable
fun rememberBackdropIfBlurring(): Backdrop? {
    // rememberBackdrop is called before the tier check so the sequence of composable calls stays
    // the same when the tier flips; the layer stays remembered even while null is returned.
    val backdrop = rememberBackdrop()
    return if (Look.tier == Tier.SOLID) null else backdrop
}

/** RenderEffect glass: blur followed by a saturation change. */
private fun glassEffect(blurPx: Float, saturation: Float): RenderEffect =
    android.graphics.RenderEffect
        .createBlurEffect(blurPx, blurPx, Shader.TileMode.CLAMP)
        .let {
            // The color filter takes the blur as its input, so the saturation change applies to
            // already blurred pixels; a saturation of 1 leaves colors unchanged and higher values
            // intensify them.
            android.graphics.RenderEffect.createColorFilterEffect(
                ColorMatrixColorFilter(
                    ColorMatrix().apply { setSaturation(saturation) },
                ),
                it,
            ).asComposeRenderEffect()
        }

/** Tier-resolved surface fill + stroke. */
@Composable
fun Modifier.glass(
    shape: Shape,
    backdrop: Backdrop? = null,
    strong: Boolean = false,
): Modifier {
    val tier = Look.tier

    // Backdrop blur: the backdrop's layer is redrawn into a layer of our own
    // through a RenderEffect (blur + saturation), with a bleed margin around it.
    val density = LocalDensity.current
    // Frosting needs both a backdrop and a non-solid tier; without it no private layer is created
    // and the blur branch never runs.
    val frost = backdrop != null && tier != Tier.SOLID
    val frostLayer = if (frost) rememberGraphicsLayer() else null
    // Rebuilt when the tier or density changes: LIQUID blurs by 30dp at saturation 1.8, FROST by
    // 40dp at 1.1, so at density 2 a LIQUID surface blurs by 60px.
    val blurEffect = remember(tier, density.density) {
        if (tier == Tier.SOLID) {
            null
        } else {
            glassEffect(
                with(density) { (if (tier == Tier.LIQUID) 30 else 40).dp.toPx() },
                if (tier == Tier.LIQUID) 1.8f else 1.1f,
            )
        }
    }
    // Root position of this surface, used to align the backdrop with it.
    // Read only at draw time, so position changes don't recompose.
    class PlaceState { var pos by mutableStateOf(Offset.Zero) }
    val place = remember { PlaceState() }
    // Position is tracked only when frosting, since the blur alignment is its only reader.
    val placeModifier = if (frost) {
        Modifier.onGloballyPositioned { place.pos = it.positionInRoot() }
    } else {
        Modifier
    }

    val drawGlass = remember(shape, strong, tier, frostLayer, backdrop, blurEffect) {
        { cacheDrawScope: CacheDrawScope ->
            val o = shape.createOutline(cacheDrawScope.size, cacheDrawScope.layoutDirection, cacheDrawScope)
            val path = Path().apply { addOutline(o) }
            val strokeWidth = with(cacheDrawScope) { 1.dp.toPx() }
            // 32dp of bleed so the blur has content to sample past the edges.
            val bleed = with(cacheDrawScope) { 32.dp.toPx().toInt() }

            val sheenBrush = if (strong) {
                // Strong surfaces get a tinted sheen.
                Brush.linearGradient(
                    listOf(Color(0x80281A30), Color(0x57181020), Color(0x70281A30)),
                )
            } else {
                Brush.linearGradient(
                    0f to Color.White.copy(alpha = 0.20f),
                    0.4f to Color.White.copy(alpha = 0.07f),
                    0.6f to Color.White.copy(alpha = 0.05f),
                    1f to Color.White.copy(alpha = 0.12f),
                )
            }
            // The glows scale with the larger side: for a 300x100 surface the top glow centers at
            // (45, -20) with radius 270 and the bottom glow at (300, 130) with radius 210.
            val span = max(cacheDrawScope.size.width, cacheDrawScope.size.height)
            val topGlow = Brush.radialGradient(
                colors = listOf(Color.White.copy(alpha = 0.26f), Color.Transparent),
                center = Offset(cacheDrawScope.size.width * 0.15f, -cacheDrawScope.size.height * 0.2f),
                radius = span * 0.9f,
            )
            val bottomGlow = Brush.radialGradient(
                colors = listOf(Color.White.copy(alpha = 0.12f), Color.Transparent),
                center = Offset(cacheDrawScope.size.width, cacheDrawScope.size.height * 1.3f),
                radius = span * 0.7f,
            )
            val rim = when (tier) {
                Tier.LIQUID -> Brush.verticalGradient(
                    0f to Color.White.copy(alpha = 0.50f),
                    0.5f to Color.White.copy(alpha = 0.14f),
                    1f to Color.White.copy(alpha = 0.22f),
                )
                Tier.FROST -> SolidColor(Color.White.copy(alpha = 0.10f))
                Tier.SOLID -> SolidColor(Color.White.copy(alpha = 0.08f))
            }

            cacheDrawScope.onDrawBehind {
                // Without a frost layer, a backdrop, an effect, or a reported backdrop size,
                // drawing falls through to the tier fill alone.
                if (
                    frostLayer != null &&
                    backdrop != null &&
                    blurEffect != null &&
                    backdrop.size != IntSize.Zero
                ) {
                    // Backdrop blur — what's under the surface, blurred, with
                    // the bleed margin on every side.
                    frostLayer.renderEffect = blurEffect
                    // The private layer sits bleed pixels up and left so its enlarged area is
                    // centered on the surface; a 300x100 surface at density 2 gets 64px of bleed
                    // and records 428x228.
                    frostLayer.topLeft = IntOffset(-bleed, -bleed)
                    frostLayer.record(
                        IntSize(
                            size.width.toInt() + bleed * 2,
                            size.height.toInt() + bleed * 2,
                        ),
                    ) {
                        // The shift makes the backdrop pixel under this surface's top-left land at
                        // (bleed, bleed): backdrop at (0,0), surface at (40,500) and bleed 64 give
                        // dx 24 and dy -436, mapping backdrop point (40,500) to (64,64).
                        val dx = backdrop.origin.x - place.pos.x + bleed
                        val dy = backdrop.origin.y - place.pos.y + bleed
                        drawContext.transform.translate(dx, dy)
                        // The finally block undoes the translation so the recording scope's
                        // transform is restored even if drawing the layer throws.
                        try {
                            drawLayer(backdrop.layer)
                        } finally {
                            drawContext.transform.translate(-dx, -dy)
                        }
                    }
                    // The context size is saved and put back alongside the canvas restore so
                    // drawing after the clip uses the surface's own size.
                    val captured = drawContext.size
                    drawContext.canvas.save()
                    try {
                        // Clipping to the path keeps the rectangular, bled layer visible only
                        // inside the shape's outline.
                        drawContext.transform.clipPath(path, ClipOp.Intersect)
                        drawLayer(frostLayer)
                    } finally {
                        drawContext.canvas.restore()
                        drawContext.size = captured
                    }
                    // The dark tint is added only over LIQUID blur; FROST relies on its
                    // translucent fill drawn next.
                    if (tier == Tier.LIQUID) {
                        // Translucent dark tint over the blurred content.
                        drawOutline(o, Color(0x8C130D18))
                    }
                }
                when (tier) {
                    // The glow rectangles cover the full bounds with centers outside them, so they
                    // are clipped to the path to stay within rounded corners.
                    Tier.LIQUID -> {
                        drawOutline(o, sheenBrush)
                        val entered = drawContext.size
                        drawContext.canvas.save()
                        try {
                            drawContext.transform.clipPath(path, ClipOp.Intersect)
                            drawRect(topGlow)
                            drawRect(bottomGlow)
                        } finally {
                            drawContext.canvas.restore()
                            drawContext.size = entered
                        }
                    }
                    // FROST fills even when there is no blur, using a different fill color when
                    // strong.
                    Tier.FROST -> drawOutline(
                        o,
                        if (strong) Color(0xB01C1422) else FrostPanel,
                    )
                    Tier.SOLID -> drawOutline(o, SolidPanel)
                }
                // The rim is drawn last for every tier, over any blur and fill.
                val entered = drawContext.size
                drawContext.canvas.save()
                try {
                    drawContext.transform.clipPath(path, ClipOp.Intersect)
                    // 2× width: only the inward half lands inside the clip,
                    // so the stroke reads as a crisp dp-sized inner edge.
                    drawOutline(o, rim, style = Stroke(width = strokeWidth * 2f))
                } finally {
                    drawContext.canvas.restore()
                    drawContext.size = entered
                }
            }
        }
    }

    // The position tracker is the empty Modifier when not frosting, so chaining it costs nothing.
    return this
        .then(placeModifier)
        .drawWithCache(drawGlass)
}

/** Droplet surface: tier-resolved fill and inner rim. */
@Composable
fun Modifier.droplet(shape: Shape): Modifier {
    val tier = Look.tier
    // Droplets take no backdrop and redraw only when shape or tier changes.
    val drawDroplet = remember(shape, tier) {
        { scope: CacheDrawScope ->
            val o = shape.createOutline(scope.size, scope.layoutDirection, scope)
            val path = Path().apply { addOutline(o) }
            val fill = when (tier) {
                // The LIQUID fill is brightest at the top center: a 40x40 droplet centers the
                // gradient at (20, 0) with radius 44.
                Tier.LIQUID -> Brush.radialGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.32f),
                        Color.White.copy(alpha = 0.10f),
                    ),
                    center = Offset(scope.size.width / 2f, 0f),
                    radius = max(scope.size.width, scope.size.height) * 1.1f,
                )
                Tier.FROST -> SolidColor(Color.White.copy(alpha = 0.14f))
                Tier.SOLID -> SolidColor(SolidDrop)
            }
            // LIQUID rims fade from brighter at the top to dimmer at the bottom; other tiers use a
            // flat faint rim.
            val rim = if (tier == Tier.LIQUID) {
                Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.65f),
                        Color.White.copy(alpha = 0.18f),
                    ),
                )
            } else {
                SolidColor(Color.White.copy(alpha = 0.10f))
            }
            val stroke = with(scope) { 1.dp.toPx() }
            scope.onDrawBehind {
                drawOutline(o, fill)
                val entered = drawContext.size
                drawContext.canvas.save()
                try {
                    drawContext.transform.clipPath(path, ClipOp.Intersect)
                    // As with glass, the doubled stroke width inside the clip leaves only the
                    // inward half, a 1dp inner edge.
                    drawOutline(o, rim, style = Stroke(width = stroke * 2f))
                } finally {
                    drawContext.canvas.restore()
                    drawContext.size = entered
                }
            }
        }
    }
    return this.drawWithCache(drawDroplet)
}
