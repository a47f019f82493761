package app.veltanor.car.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.veltanor.car.R
import app.veltanor.car.core.Corners
import app.veltanor.car.core.ThemeColors
import app.veltanor.car.core.ThemeSpec
import app.veltanor.car.core.ThemeStyle

/** Signet — the built-in theme. */
val BuiltInSignet = ThemeSpec(
    "th_signet", true,
    mapOf("ar" to "سيغنت", "en" to "Signet"),
    ThemeColors("#F3F0EB", "#23273B", "#23273B", "#F3F0EB", "#C7C2FF", "#23273B", "#87849D"),
    ThemeColors("#23273B", "#F3F0EB", "#C7C2FF", "#23273B", "#C7C2FF", "#23273B", "#87849D"),
    false, null,
    listOf("reading", "alerts", "maintenance", "reminder"),
    listOf("phone", "car_app", "simulator"),
)

// The current palette; defaults to Signet in day mode.
val LocalPalette: ProvidableCompositionLocal<OdoPalette> = staticCompositionLocalOf { OdoPalette.of(BuiltInSignet, false) }

/** IBM Plex Sans Arabic, regular and semibold. */
val PlexArabic = FontFamily(
    Font(R.font.ibm_plex_sans_arabic_regular, FontWeight.Normal),
    Font(R.font.ibm_plex_sans_arabic_semibold, FontWeight.SemiBold),
)

/**
 * Line heights run about 1.35 to 1.45 times the font size: 54/40, 40/28 and 32/22.
 */
internal val baseDisplay = TextStyle(fontSize = 40.sp, fontWeight = FontWeight.SemiBold, fontFamily = PlexArabic, lineHeight = 54.sp)
internal val baseTitle = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.SemiBold, fontFamily = PlexArabic, lineHeight = 40.sp)
internal val baseSection = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = PlexArabic, lineHeight = 32.sp)

/**
 * Any parsed value is ORed with an opaque alpha byte. "#23273B" becomes 0xFF23273B, and an
 * eight-digit value has its own alpha overwritten with FF. Text that is not hex makes toLong throw
 * NumberFormatException.
 */
fun hexColor(hex: String): Color = Color(hex.removePrefix("#").toLong(16) or 0xFF000000L)

/**
 * Arguments follow the shape constructors' start/end order, so the corners mirror in right-to-left
 * layouts.
 */
private fun Corners.toShape(): Shape =
    if (cut) CutCornerShape(topStart.dp, topEnd.dp, bottomEnd.dp, bottomStart.dp)
    else RoundedCornerShape(topStart.dp, topEnd.dp, bottomEnd.dp, bottomStart.dp)

/** The style's box shape for radius [r], per corner, cut or rounded. */
fun ThemeStyle.boxShape(r: Dp): Shape = box(r.value).toShape()

/** The style's pill shape for the given [height]. */
fun ThemeStyle.pillShape(height: Dp): Shape = pill(height.value).toShape()

/** Compose-context wrappers over the style-level shapes, reading the current palette's style. */
@Composable fun boxShape(radius: Dp): Shape = LocalPalette.current.style.boxShape(radius)

@Composable fun pillShape(height: Dp): Shape = LocalPalette.current.style.pillShape(height)

// Background and readable foreground per urgency band, for day and night.
fun severityColors(urgency: String?, night: Boolean): Pair<Color, Color> = when (urgency) {
    "stop_safely" -> if (night) Color(0xFFFF8A80) to Color(0xFF330A07) else Color(0xFFB3261E) to Color.White
    "urgent" -> if (night) Color(0xFFFF9A62) to Color(0xFF2E1200) else Color(0xFFB93C00) to Color.White
    "check_soon" -> if (night) Color(0xFFFFC857) to Color(0xFF2B1E00) else Color(0xFF8A5A00) to Color.White
    "info" -> if (night) Color(0xFF8AB4FF) to Color(0xFF0B1B33) else Color(0xFF1F5FBF) to Color.White
    else -> if (night) Color(0xFFB8B8C4) to Color(0xFF1B1B22) else Color(0xFF5B5B68) to Color.White
}

@Composable
fun OdoTheme(theme: ThemeSpec, night: Boolean, content: @Composable () -> Unit) {
    val p = OdoPalette.of(theme, night)
    // Starting from Material's dark or light scheme keeps every slot not overridden below in step
    // with the mode.
    val base = if (night) darkColorScheme() else lightColorScheme()
    // Surface takes the background colour, and both surfaceContainer levels take the card colour.
    // Material components drawn on them therefore match the app's own surfaces.
    val scheme = base.copy(
        primary = p.action,
        onPrimary = p.onAction,
        secondaryContainer = p.accentSurface,
        onSecondaryContainer = p.onAccentSurface,
        background = p.background, onBackground = p.text,
        surface = p.background, onSurface = p.text,
        surfaceVariant = p.raised, onSurfaceVariant = p.muted,
        outline = p.divider, outlineVariant = p.hair,
        surfaceContainer = p.card, surfaceContainerHigh = p.card,
    )
    // headlineSmall and titleLarge share the title style. bodyLarge matches the LocalTextStyle
    // provided below.
    val type = Typography(
        headlineSmall = baseTitle,
        titleLarge = baseTitle,
        titleMedium = baseSection,
        bodyLarge = Type.body,
        bodyMedium = Type.body,
        bodySmall = Type.small,
        labelLarge = Type.button,
    )
    // The palette is provided outside MaterialTheme, while content colour and text style are
    // provided inside it. This lets the two inner values win over whatever MaterialTheme provides
    // for the same locals.
    CompositionLocalProvider(LocalPalette provides p) {
        MaterialTheme(colorScheme = scheme, typography = type) {
            CompositionLocalProvider(LocalContentColor provides p.text, LocalTextStyle provides Type.body, content = content)
        }
    }
}

/** The big tap target. The label may wrap to a second line. */
@Composable
fun OdoButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier,
    primary: Boolean = true, enabled: Boolean = true
) {
    val p = LocalPalette.current
    // The pill is computed for the 68dp minimum height, not the measured height. A label wrapped
    // to two lines sits in a taller box with the same shape.
    val pill = pillShape(68.dp)
    // A quiet button in high contrast has no fill, leaving only its border. When disabled, a primary
    // button falls back to the raised colour and a quiet one to transparent.
    val fill = if (primary) p.loud else if (p.highContrast) Color.Transparent else p.card
    val ink = if (primary) p.onLoud else p.title
    // Order matters here. Clipping before background and clickable keeps the fill and ripple
    // inside the pill, and padding after clickable makes the padded area part of the tap target.
    Box(
        modifier
            .defaultMinSize(minWidth = 120.dp, minHeight = 68.dp)
            .clip(pill)
            .background(if (enabled) fill else (if (primary) p.raised else Color.Transparent))
            .then(if (primary) Modifier else Modifier.border(BorderStroke((if (p.highContrast) 2 else 1).dp, p.hair), pill))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 28.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        // Up to two lines, then ellipsized.
        Text(text, color = if (enabled) ink else p.muted, style = Type.button, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** Selectable filter chip. */
@Composable
fun Chip(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    // The shape is sized for the 60dp minimum height. The selected border is 2.5dp in the action
    // colour; the idle border is 1dp, or 2dp in high contrast.
    val pill = pillShape(60.dp)
    Box(
        modifier
            .defaultMinSize(minHeight = 60.dp)
            .clip(pill)
            .background(if (selected) p.raised else if (p.highContrast) Color.Transparent else p.card)
            .border(BorderStroke(if (selected) 2.5.dp else (if (p.highContrast) 2 else 1).dp, if (selected) p.action else p.hair), pill)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) { Text(text, color = if (selected) p.title else p.text, style = Type.button, maxLines = 1) }
}

/** Severity / status badge with its own background and content colour. */
@Composable
fun Badge(text: String, background: Color, contentColor: Color, modifier: Modifier = Modifier) {
    Box(
        modifier
            .clip(boxShape(10.dp))
            .background(background)
            .padding(horizontal = 12.dp, vertical = 4.dp)
    ) { Text(text, color = contentColor, style = Type.small.copy(fontWeight = FontWeight.SemiBold), maxLines = 1) }
}

@Composable
fun ToneBadge(text: String, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    Badge(text, p.accentSurface, p.onAccentSurface, modifier)
}

/** Card surface: in high contrast a solid card with a 2dp text-coloured border, otherwise the
 *  palette's tint brush, plus a faint hairline on day cards. */
fun Modifier.tinted(p: OdoPalette, shape: Shape): Modifier =
    clip(shape)
        .then(
            if (p.highContrast)
                Modifier
                    .background(p.card)
                    .border(BorderStroke(2.dp, p.text), shape)
            else Modifier.background(p.tint)
        )
        // Hairline only outside high contrast and night mode.
        .then(if (!p.highContrast && !p.night) Modifier.border(BorderStroke(1.dp, p.hair.copy(alpha = .55f)), shape) else Modifier)

/** A card surface; [onClick] makes the whole card a tap target. */
@Composable
fun OdoCard(
    modifier: Modifier = Modifier, onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(24.dp), content: @Composable ColumnScope.() -> Unit
) {
    val p = LocalPalette.current
    // Clickable comes after the tinted surface and before padding, so the ripple follows the card
    // shape and the padding is part of the tap target.
    val shape = boxShape(26.dp)
    Column(
        modifier.clip(shape).tinted(p, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(contentPadding), verticalArrangement = Arrangement.spacedBy(10.dp), content = content
    )
}

/** Screen ground: the background with a soft radial bloom of the vivid hue at the top;
 *  no bloom in high contrast. */
fun Modifier.ground(p: OdoPalette): Modifier = this.background(p.background).drawBehind {
    // In high contrast the ground is the plain background colour with no bloom drawn.
    if (p.highContrast) return@drawBehind
    // The bloom radius is 62% of the longer side, and its centre sits 10% of the height above the
    // top edge, so only its lower part shows. On a 400×800 area this gives radius 496 and centre
    // (200, -80).
    val r = maxOf(size.width, size.height) * .62f
    drawRect(
        brush = Brush.radialGradient(
            0f to p.vivid.copy(alpha = if (p.night) .22f else .16f), .45f to p.vivid.copy(alpha = if (p.night) .08f else .05f), 1f to p.vivid.copy(alpha = 0f),
            center = Offset(size.width / 2f, -size.height * .10f), radius = r
        )
    )
}

/** A glowing disc in the palette's vivid hue with a faint outer ring. */
@Composable
fun GlowDisc(modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    Canvas(modifier) {
        val c = center
        // Every circle scales from r, which is half the smaller side. On a 100px canvas the bloom
        // is 62.5px and draws past the canvas bounds because nothing clips it. The body is 36px
        // and the ring 46px.
        val r = size.minDimension / 2f
        // Outer bloom fading to nothing beyond the disc.
        drawCircle(Brush.radialGradient(.35f to p.vivid.copy(alpha = if (p.night) .45f else .3f), 1f to p.vivid.copy(alpha = 0f),
            center = c, radius = r * 1.25f), radius = r * 1.25f, center = c)
        // Body: lightened core at the top, fading toward the bottom.
        val lightCore = lerp(p.vivid, Color.White, if (p.night) 0.12f else 0.25f)
        // The gradient spans exactly the body's diameter (±0.72r), so its stops line up with the
        // disc's top and bottom edges.
        drawCircle(Brush.verticalGradient(0f to lightCore, .45f to p.vivid.copy(alpha = if (p.night) .72f else .8f), 1f to p.vivid.copy(alpha = .04f),
            startY = c.y - r * .72f, endY = c.y + r * .72f), radius = r * .72f, center = c)
        drawCircle(Brush.verticalGradient(listOf(p.vivid.copy(alpha = .75f), p.vivid.copy(alpha = .05f)),
            startY = c.y - r, endY = c.y + r), radius = r * .92f, center = c,
            style = Stroke(1.5.dp.toPx()))
    }
}

/** A round icon button whose glow extends past its own clickable face. */
@Composable
fun Orb(icon: String, label: String, diameter: Dp, onClick: () -> Unit) {
    val p = LocalPalette.current
    // The outer box is 1.5 times the face to give the bloom room. With an 80dp diameter it takes
    // 120dp of layout, and only the inner 80dp face is clickable.
    Box(Modifier.size(diameter * 1.5f), contentAlignment = Alignment.Center) {
        // The bloom radius is half the outer box, which is 0.75 of the face diameter. It therefore
        // reaches a quarter diameter past the face on each side.
        Canvas(Modifier.fillMaxSize()) {   // the bloom extends past the clickable face
            drawCircle(
                Brush.radialGradient(
                    .4f to p.vivid.copy(alpha = if (p.night) .55f else .38f),
                    1f to p.vivid.copy(alpha = 0f),
                    center = center, radius = size.minDimension / 2f
                )
            )
        }
        // The label is set as the content description because the face shows only an icon.
        Box(
            Modifier
                .size(diameter).clip(CircleShape)
                .drawBehind {
                    // Face lit from above-left of centre: light core, full hue, darker rim.
                    drawCircle(Brush.radialGradient(
                        0f to lerp(p.vivid, Color.White, .45f),
                        .5f to p.vivid,
                        1f to lerp(p.vivid, Color.Black, if (p.night) .38f else .16f),
                        center = Offset(size.width * .38f, size.height * .30f),
                        radius = size.width * .72f))
                }
                .clickable(role = Role.Button, onClick = onClick).semantics { contentDescription = label },
            contentAlignment = Alignment.Center
        ) { OdoIcon(icon, p.onVivid, iconSize = diameter * .4f) }
    }
}

/** Panel face: a faint vivid wash at the top and a hairline border fading toward the bottom. */
fun Modifier.panel(p: OdoPalette): Modifier {
    // The panel always uses a fixed 36dp rounded shape rather than the theme style's corners. In
    // high contrast the wash is clear at the top, and the border keeps full alpha all the way
    // down.
    val shape = RoundedCornerShape(36.dp)
    return this.clip(shape)
        .background(Brush.verticalGradient(listOf(
            p.vivid.copy(alpha = if (p.highContrast) 0f else if (p.night) .16f else .10f), p.vivid.copy(alpha = .02f))))
        .border(
            BorderStroke(1.2.dp, Brush.verticalGradient(listOf(p.hair, p.hair.copy(alpha = if (p.highContrast) 1f else .06f)))),
            shape
        )
}

/** Codes and numerals on a single line, forced LTR so they don't reorder inside RTL text. */
@Composable
fun CodeText(code: String, modifier: Modifier = Modifier, style: TextStyle = Type.section) {
    // With maxLines 1 and no overflow set, a code too long for the width is clipped rather than
    // ellipsized.
    Text(code, modifier, maxLines = 1, style = style.copy(letterSpacing = 1.sp, textDirection = TextDirection.Ltr))
}

/** De-emphasised text in the palette's muted colour. */
@Composable
fun Muted(text: String, modifier: Modifier = Modifier, style: TextStyle = Type.small, maxLines: Int = Int.MAX_VALUE) {
    val p = LocalPalette.current
    // The ellipsis applies only when a caller lowers maxLines, since the default allows any number
    // of lines.
    Text(text, modifier, color = p.muted, style = style, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
}

@Composable
fun LabeledSection(label: String, text: String?) {
    // A null or blank text hides the whole section, label included. After this check, text is a
    // non-null String.
    if (text.isNullOrBlank()) return
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Muted(label)
        Text(text, style = Type.body)
    }
}

/** The app's text field. [ltr] forces left-to-right text; [keyboardType] picks the keyboard;
 *  [capitalizeAll] asks the keyboard for capital letters; [imeDone] makes the field single-line
 *  with a Done action that clears focus; [password] masks the input. */
@Composable
fun OdoField(
    value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier,
    ltr: Boolean = false, keyboardType: KeyboardType = KeyboardType.Text,
    capitalizeAll: Boolean = false, imeDone: Boolean = true, password: Boolean = false,
) {
    val p = LocalPalette.current
    val focus = LocalFocusManager.current
    // singleLine follows imeDone, so a field without the Done action is multi-line. Capitalization
    // is only a keyboard request; lowercase text typed or pasted still reaches onValueChange
    // unchanged.
    OutlinedTextField(
        value = value, onValueChange = onValueChange, modifier = modifier.fillMaxWidth(), singleLine = imeDone,
        textStyle = Type.body.copy(textDirection = if (ltr) TextDirection.Ltr else TextDirection.Content),
        label = { Text(label, style = Type.small) },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            capitalization = if (capitalizeAll) KeyboardCapitalization.Characters else KeyboardCapitalization.None,
            // Autocorrect explicitly off.
            autoCorrectEnabled = false, keyboardType = keyboardType,
            imeAction = if (imeDone) ImeAction.Done else ImeAction.Default,
        ),
        keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
        shape = boxShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = p.text, unfocusedTextColor = p.text,
            cursorColor = p.action, focusedBorderColor = p.action, unfocusedBorderColor = p.divider,
            focusedLabelColor = p.text, unfocusedLabelColor = p.muted,
        ),
    )
}

/** Horizontal row with the project's standard gap + vertical center. */
@Composable
fun RowSpaced(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // content is not a RowScope lambda, so children cannot use weight or per-child vertical
    // alignment.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { content() }
}

/** Returns a callback that clears focus and hides the software keyboard. */
@Composable
fun rememberHideKeyboard(): () -> Unit {
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on both locals, so the same callback survives recomposition. When no keyboard
    // controller is present, only focus is cleared.
    return remember(focus, keyboard) { { focus.clearFocus(); keyboard?.hide() } }
}

/** An icon in a circular raised surface. */
@Composable
fun LeadingIcon(icon: String, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    Box(
        modifier.defaultMinSize(56.dp, 56.dp).clip(CircleShape).background(p.raised),
        contentAlignment = Alignment.Center
    ) { OdoIcon(icon, p.action, iconSize = 28.dp) }
}

/** Designed empty state: a big icon, a line of copy, and an optional action. */
@Composable
fun EmptyState(icon: String, text: String, modifier: Modifier = Modifier, action: (@Composable () -> Unit)? = null) {
    val p = LocalPalette.current
    Column(
        modifier.fillMaxWidth().padding(vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier.defaultMinSize(84.dp, 84.dp).clip(CircleShape).background(p.raised),
            contentAlignment = Alignment.Center
        ) { OdoIcon(icon, p.action, iconSize = 38.dp) }
        Text(text, color = p.muted, textAlign = TextAlign.Center, style = Type.body)
        // The action is invoked inside the column, so it gets the same 14dp spacing and horizontal
        // centring as the icon and text.
        action?.invoke()
    }
}

/** A filled (selected) / ghost-outlined (idle) circular icon action; disabled dims the icon. */
@Composable
fun IconAction(icon: String, label: String, onClick: () -> Unit, modifier: Modifier = Modifier, selected: Boolean = false, enabled: Boolean = true) {
    val p = LocalPalette.current
    // The idle face is the background at 35% alpha, so whatever lies beneath shows through. When
    // disabled only the icon dims to 40%; the face and border stay as they are.
    val face = if (selected) p.vivid else p.background.copy(alpha = .35f)
    val image = if (selected) p.onVivid else p.title
    Box(
        modifier.defaultMinSize(64.dp, 64.dp).clip(CircleShape).background(face)
            .then(if (selected) Modifier else Modifier.border(BorderStroke((if (p.highContrast) 2 else 1).dp, p.hair), CircleShape))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick).semantics { contentDescription = label },
        contentAlignment = Alignment.Center
    ) { OdoIcon(icon, if (enabled) image else image.copy(alpha = .4f), iconSize = 28.dp) }
}
