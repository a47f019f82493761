package app.veltanor.car.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.toPath
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.sin

/**
 * One full turn in radians, so a phase of 0..1 gives exactly one sine cycle and a phase of 1 looks
 * the same as 0.
 */
private const val TURN = 6.2831855f

/**
 * Draws the CarArtData.SHAPES layers for [type] (sedan when unknown), scaling the
 * 400x160 art to fit the bounds, centered horizontally and anchored at the bottom.
 */
@Composable
fun CarArt(type: String?, color: Color, accent: Color, description: String, modifier: Modifier = Modifier) {
    // A null or unknown type falls back to sedan. getValue throws if the map has no "sedan" entry.
    val shapes = CarArtData.SHAPES[type] ?: CarArtData.SHAPES.getValue("sedan")
    // Keyed on the shape list, so the path strings are parsed once per car type and not on every
    // frame.
    val layers = remember(shapes) {
        shapes.map { it to PathParser().parsePathString(it.d).toPath() }
    }

    Canvas(modifier.semantics { contentDescription = description }) {
        val aw = size.width
        val ah = size.height
        // Uniform scale that fits the 400x160 art. For example, 800x160 bounds give s = min(2, 1)
        // = 1, tx = 200 and ty = 0.
        val s = minOf(aw / CarArtData.WIDTH, ah / CarArtData.HEIGHT)
        val tx = (aw - CarArtData.WIDTH * s) / 2f
        val ty = ah - CarArtData.HEIGHT * s
        // startY and endY are in art units, not pixels, because the paths are drawn inside the
        // scale block below.
        val body = Brush.verticalGradient(
            0f to lerp(color, Color.White, 0.45f),
            0.42f to color,
            0.7f to lerp(color, Color.Black, 0.14f),
            1f to lerp(color, Color.Black, 0.50f),
            startY = 34f,
            endY = 122f
        )
        val glass = Brush.verticalGradient(
            listOf(lerp(Color.Black, color, 0.10f), lerp(Color.Black, color, 0.34f)),
            startY = 36f,
            endY = 80f
        )
        translate(tx, ty) {
            scale(s, s, pivot = Offset.Zero) {
                layers.forEach { (part, path) ->
                    val brush: androidx.compose.ui.graphics.Brush = when (part.role) {
                        "body" -> body
                        "glass" -> glass
                        else -> SolidColor(carRoleColor(part.role, color))
                    }
                    if (part.strokeWidth > 0f) {
                        drawPath(path, brush, style = Stroke(width = part.strokeWidth, cap = StrokeCap.Round))
                    } else drawPath(path, brush)
                }
            }
        }
    }
}

private fun carRoleColor(role: String, body: Color): Color = when (role) {
    "shadow" -> Color.Black.copy(alpha = 0.34f)
    "hi" -> Color.White.copy(alpha = 0.55f)
    "rim" -> lerp(Color(0xFFD6D8E0), body, 0.12f)
    "dark" -> lerp(Color(0xFF0B0C10), body, 0.06f)
    "lamp" -> Color(0xFFFFF4CF)
    "line" -> Color.Black.copy(alpha = 0.30f)
    "tail" -> Color(0xFFFF3B3B)
    "tire" -> Color(0xFF0B0B0E)
    "well" -> lerp(Color(0xFF17191F), body, 0.08f)
    "shine" -> Color.White.copy(alpha = 0.16f)
    else -> body
}

/** Three rising trace lines, revealed along their length as [progress] grows. */
fun DrawScope.traceLines(color: Color, progress: Float = 1f) {
    val w = size.width
    val h = size.height
    val t = h * 0.055f
    for (row in 0..2) {
        val base = h * (0.50f + 0.13f * row)
        val low = base + h * 0.16f
        val mid = base - h * 0.20f
        val high = base - h * 0.34f
        val p = Path().apply {
            // The path runs from -2% to 102% of the width, so the butt-capped ends fall outside
            // the visible area.
            moveTo(-w * 0.02f, low)
            cubicTo(w * 0.20f, low, w * 0.26f, mid, w * 0.52f, mid)
            cubicTo(w * 0.74f, mid, w * 0.80f, high, w * 1.02f, high)
        }
        if (progress >= 1f) {
            drawPath(p, color, style = Stroke(width = t, cap = StrokeCap.Butt))
        } else if (progress > 0f) {
            // Reveal along the path, staggered per row.
            val pm = PathMeasure().apply { setPath(p, false) }
            val seg = Path()
            // Rows are staggered. Row 0 is complete at progress of about 0.77, and row 2 starts at
            // about 0.23 and finishes only at 1.0.
            pm.getSegment(0f, pm.length * (progress * 1.3f - row * 0.15f).coerceIn(0f, 1f), seg, true)
            drawPath(seg, color, style = Stroke(width = t, cap = StrokeCap.Butt))
        }
    }
}

private fun scatter(i: Int): Float {
    // Deterministic value in [0,1) for each index, so positions stay the same from frame to frame.
    val x = Math.sin(i * 127.1 + 311.7) * 43758.5453
    return (x - Math.floor(x)).toFloat()
}

/** Cubic ease-out 0..1 for intro timing. */
private fun ease(p: Float): Float {
    // The clamp lets callers pass shifted values outside 0..1. For example, ease(0.5) = 0.875.
    val t = 1f - p.coerceIn(0f, 1f)
    return 1f - t * t * t
}

/**
 * Draws the named ambience pattern clipped to the bounds; unknown names draw
 * [traceLines]. [progress] 0..1 reveals it, [phase] 0..1 drives the slow drift
 * of the moving ones.
 */
fun DrawScope.themePattern(
    pattern: String,
    color: Color,
    progress: Float = 1f,
    phase: Float = 0f,
) {
    // Nothing is clipped or drawn before the reveal starts.
    if (progress <= 0f) return
    val w = size.width
    val h = size.height
    clipRect(0f, 0f, w, h) {
        when (pattern) {
            "bricks" -> bricks(color, progress, phase)
            "none" -> Unit
            "dunes" -> dunes(color, progress, phase)
            "reeds" -> reeds(color, progress, phase)
            "stars" -> stars(color, progress, phase)
            "waves" -> waves(color, progress, phase)
            "weave" -> weave(color, progress, phase)
            else -> traceLines(color, progress)
        }
    }
}

private fun DrawScope.waves(color: Color, progress: Float, ph: Float) {
    val w = size.width
    val h = size.height
    // Four stacked sine waves with alternating drift direction, each revealed
    // left to right as [progress] grows.
    for (i in 0..3) {
        val d = i * 0.10f
        val s = (progress * 1.3f - d).coerceIn(0f, 1f)
        if (s <= 0f) continue
        val cy = h * (0.38f + 0.16f * i)
        val amp = h * (0.050f + 0.012f * i)
        // The wavelength is capped by 1.25h so wide bounds don't stretch the waves. With h=100 and
        // w=400, wave 0 has a wavelength of 125/1.4, about 89.
        val wl = minOf(w, h * 1.25f) / (1.4f + i * 0.25f)
        val dir = if (i % 2 == 0) 1 else -1
        val phase = (ph * TURN * dir) + i * 1.1f
        val spanX = w * s
        val path = Path().apply {
            // The path starts at -4 and ends up to 10px past spanX, so the round caps don't show
            // at the edges.
            moveTo(-4f, cy + sin(-4f / wl * TURN + phase) * amp)
            var x = -4f
            while (x <= spanX + 4f) {
                x += 6f
                lineTo(x, cy + sin(x / wl * TURN + phase) * amp)
            }
        }
        drawPath(path, color, style = Stroke(width = h * 0.032f, cap = StrokeCap.Round))
    }
}

private fun DrawScope.reeds(color: Color, progress: Float, ph: Float) {
    val w = size.width
    val h = size.height
    // Blades rise from the bottom edge, left to right as [progress] grows, and
    // sway with [ph].
    val spacing = h * 0.11f  // blade spacing and tip length
    // n is clamped to at least 9, which keeps the n - 1 divisor below well above zero.
    val n = (w / spacing).toInt().coerceIn(9, 26)
    for (i in 0 until n) {
        // The per-blade delay is scaled by 11/n, so the last blade starts at about the same
        // progress whatever n is.
        val s = ease(progress * 1.4f - i * 0.04f * 11f / n)
        if (s <= 0f) continue
        val r = scatter(i)
        val bx = (i * 0.9f / (n - 1) + 0.05f) * w + (r - 0.5f) * h * 0.05f
        val grow = h * (0.36f + scatter(i + 20) * 0.44f) * s
        val sway = sin(ph * TURN + i * 0.9f) * h * 0.015f + (r - 0.5f) * h * 0.10f
        val blade = Path().apply {
            // Blades start 2px below the bottom edge, so the round cap is clipped away.
            moveTo(bx, h + 2f)
            quadraticTo(bx, h - grow * 0.55f, bx + sway, h - grow)
        }
        drawPath(blade, color, style = Stroke(width = h * 0.022f, cap = StrokeCap.Round))
        drawLine(
            color,
            Offset(bx + sway * 0.97f, h - grow + h * 0.03f),
            Offset(bx + sway * 0.86f, h - grow + spacing),
            strokeWidth = h * 0.05f,
            cap = StrokeCap.Round
        )
    }
}

private fun DrawScope.dunes(color: Color, progress: Float, ph: Float) {
    val w = size.width
    val h = size.height
    // All the dune ridges ease up together, settling from a lowered dip.
    val rise = (1f - ease(progress)) * h * 0.35f
    for (i in 0..2) {
        val cy = h * (0.46f + i * 0.18f) + rise
        val drift = sin(ph * TURN + i * 2f) * w * 0.012f * (i + 1)
        // Odd ridges are mirrored so the crests don't line up. Drift is added after mirroring, so
        // mirroring never reverses it.
        fun sx(x: Float) = (if (i % 2 == 1) w - x else x) + drift
        val ridge = Path().apply {
            // The ridges span -10% to 110% of the width, which covers the largest drift of 3.6% of
            // the width.
            moveTo(sx(-w * 0.1f), h + 2f)
            lineTo(sx(-w * 0.1f), cy + h * 0.1f)
            cubicTo(sx(w * 0.15f), cy - h * 0.16f, sx(w * 0.38f), cy - h * 0.16f, sx(w * 0.55f), cy + h * 0.02f)
            cubicTo(sx(w * 0.72f), cy + h * 0.18f, sx(w * 0.9f), cy - h * 0.10f, sx(w * 1.1f), cy - h * 0.04f)
            lineTo(sx(w * 1.1f), h + 2f)
            close()
        }
        drawPath(ridge, color)
    }
}

private fun DrawScope.bricks(color: Color, progress: Float, ph: Float) {
    val w = size.width
    val h = size.height
    val rows = (h / 36.dp.toPx()).toInt().coerceIn(5, 10)
    val rowH = h / rows
    val unit = rowH * 2.4f
    val mortar = maxOf(1f, rowH * 0.06f)
    // Shifts which bricks are filled as [ph] advances.
    val shift = (6 * ph).toInt()
    for (r in 0 until rows) {
        // Each row fades in bottom to top so they stack as they're laid.
        val rowA = (progress * 1.5f - r * 0.12f).coerceIn(0f, 1f)
        if (rowA <= 0f) continue
        // Upper rows are fainter. With 5 rows, the top row keeps 48% of the alpha.
        val rowColor = color.copy(alpha = color.alpha * rowA * (1f - r * 0.65f / rows))
        val y = h - (r + 1) * rowH // rows stack up from the bottom
        // Odd rows are offset by half a brick, and their first brick is partly off-screen.
        var x = if (r % 2 == 1) -unit / 2 else 0f
        var c = 0
        // Zero-height bounds give zero-width bricks, so nothing is laid.
        while (x < w && unit > 0f) {
            // Only scatter values above 0.82 fill a brick. The r*31 term gives each row its own
            // sequence.
            val lit = scatter(r * 31 + c + shift) > 0.82f
            drawRect(
                rowColor,
                Offset(x + mortar, y + mortar),
                Size(unit - mortar * 2, rowH - mortar * 2),
                style = if (lit) Fill else Stroke(width = mortar)
            )
            x += unit
            c++
        }
    }
}

private fun DrawScope.stars(color: Color, progress: Float, ph: Float) {
    val w = size.width
    val h = size.height
    // The star count follows the aspect ratio. For w = 2h, the count is 18*2/1.6, which truncates
    // to 22.
    val n = (18 * w / (h * 1.6f)).toInt().coerceIn(14, 40)
    for (i in 0 until n) {
        // Each star pops in on its own point of the sweep.
        val s = (progress * 1.6f - scatter(i) * 0.6f).coerceIn(0f, 1f)
        if (s <= 0f) continue
        val sx = scatter(i * 3 + 1) * w
        val sy = scatter(i * 3 + 2) * h * 0.92f
        // Smooth flicker driven by [ph].
        val twinkle = 0.55f + 0.45f * sin(ph * TURN * (1 + i % 2) + i * 1.7f)
        // The height is capped at 190dp so tall bounds don't give oversized stars.
        val r = (h.coerceAtMost(190.dp.toPx()) * (0.035f + scatter(i * 3 + 3) * 0.06f) * s *
            (0.8f + 0.2f * twinkle))// scale the 4-point diamond radius
        // A 4-point diamond, not a round dot.
        val d = Path().apply {
            moveTo(sx, sy - r)
            quadraticTo(sx, sy, sx + r, sy)
            quadraticTo(sx, sy, sx, sy + r)
            quadraticTo(sx, sy, sx - r, sy)
            quadraticTo(sx, sy, sx, sy - r)
        }
        val coreAlpha = twinkle * 0.5f + 0.5f
        // Alpha is boosted 2.4 times and clamped so faint theme colors still read.
        val a = (color.alpha * 2.4f * coreAlpha).coerceIn(0f, 1f)
        drawPath(d, color.copy(alpha = a))
    }
}

private fun DrawScope.weave(color: Color, progress: Float, ph: Float) {
    val w = size.width
    val h = size.height
    // 45-degree hatch: two offset line families.
    val spacing = min(0.16f * h, 22.dp.toPx())
    // The hatch repeats every spacing, so a shift of up to one spacing loops seamlessly as ph
    // wraps.
    val dx = ph * spacing
    val dim = color.copy(alpha = color.alpha * 0.6f)
    // Lines appear left to right as [progress] grows.
    val reveal = (w + h * 2f) * (progress * 1.05f).coerceIn(0f, 1f) - h
    // The start is one extra spacing to the left, which covers the dx shift so the left edge stays
    // filled.
    val start = -h - spacing + dx
    var x = start
    // Zero-height bounds give a zero spacing, so no line is drawn.
    while (x < w + h && x <= reveal && spacing > 0f) {
        // `/` (bottom-left to top-right): thick
        drawLine(color, Offset(x, h), Offset(x + h, 0f), strokeWidth = spacing * 0.22f)
        // `\` (top-left to bottom-right): thin, offset by half a spacing
        drawLine(dim, Offset(x + spacing / 2f, 0f), Offset(x + spacing / 2f + h, h), strokeWidth = spacing * 0.09f)
        x += spacing
    }
}

/**
 * Draws a 24x24 path scaled from the top-left corner to fit the smaller side of
 * [iconSize].
 */
@Composable
fun OdoIcon(pathData: String, color: Color, modifier: Modifier = Modifier, iconSize: Dp = 28.dp) {
    val path = remember(pathData) { PathParser().parsePathString(pathData).toPath() }
    Canvas(modifier.size(iconSize)) {
        // The icon is anchored top-left, so non-square bounds leave empty space on the right or at
        // the bottom.
        val s = min(size.width, size.height) / 24f
        scale(s, s, pivot = Offset.Zero) { drawPath(path, color) }
    }
}
