package app.veltanor.car.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import app.veltanor.car.core.Radar
import app.veltanor.walkie.Spot
import org.json.JSONObject
import kotlin.math.roundToInt

// The radar view: the canvas with its drawing, up to six spot labels placed
// around the centre, and an optional caption at the bottom. It uses these
// members declared elsewhere:
//   @Composable fun spotName(spot: Spot, state: JSONObject?): String
//   private fun radarViewDraw(ringPx: Float, palette: OdoPalette, measurer: TextMeasurer, centreLabel: String, centreStyle: TextStyle, nodes: List<Spot>, selectedId: String?, stateMap: Map<String, JSONObject>, talking: Color, ringLabels: List<String>, ringStyle: TextStyle, drawScope: DrawScope)
//   private fun radarViewSpotClick(onTap: (Spot) -> Unit, selected: Boolean, spot: Spot)
@Composable private fun RadarView(
    nodes: List<Spot>, selectedId: String?, stateMap: Map<String, JSONObject>,
    caption: String?, radarDesc: String, ringLabels: List<String>, centreLabel: String,
    onTap: (Spot) -> Unit, modifier: Modifier = Modifier,
) {
    val palette = LocalOdoPalette.current
    val measurer = rememberTextMeasurer()
    val talkingC = colorResource(R.color.blw_teal)
    val ringStyle = Type.small
    val centreStyle = Type.small.copy(fontWeight = FontWeight.Bold)
    // the caption keeps the surrounding layout direction while the radar itself is laid out left to right
    val direction = LocalLayoutDirection.current
    // The radar is laid out left to right so that bearing-based offsets and the canvas drawing are
    // not mirrored in right-to-left locales.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
            // The radar is a square sized by the shorter side. On a 360 × 640 dp box, d is 360,
            // half is 180 and ring is 158 dp, leaving a 22 dp margin for the ring labels.
            val d = minOf(maxWidth, maxHeight)
            val half = d / 2
            val ring = half - 22.dp
            // Every dp value is converted with the current density once, so the offset lambda
            // below works only in pixels.
            val (ringPx, edgePx, halfPx, liftPx) = with(LocalDensity.current) {
                listOf(ring.toPx(), 66.dp.toPx(), half.toPx(), 30.dp.toPx())
            }
            Box(Modifier.size(d), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize().semantics { contentDescription = radarDesc }) {
                    // The canvas draws every node, but only the first six get tappable labels
                    // below.
                    radarViewDraw(ringPx, palette, measurer, centreLabel, centreStyle, nodes, selectedId, stateMap, talkingC, ringLabels, ringStyle, this)
                }
                for (n in nodes.take(6)) {
                    val st = stateMap[n.id]
                    // nx and ny are pixel offsets from the centre, because each label box starts
                    // centred and absoluteOffset moves it from there.
                    val (nx, ny) = Radar.place(n.metres, n.bearing, ringPx)
                    // A missing state or missing key reads as not talking.
                    val talking = st?.optBoolean("talking") == true
                    val selected = n.id == selectedId
                    val name = spotName(n, st)
                    // Screen readers announce the name with the distance, instead of the text
                    // alone.
                    val desc = name + ", " + stringResource(R.string.wk_metres, n.metres)
                    val shape = pillShape(40.dp)
                    Box(
                        Modifier.absoluteOffset {
                            // The x offset goes through Radar.inside with 66 dp, which is half the
                            // 132 dp maximum label width, and with the half-size.
                            val sx = Radar.inside(nx, edgePx, halfPx).roundToInt()
                            // keep the bubble on the dot's side of the rim (lower dots: below it)
                            val sy = (ny + if (ny > 0f) -liftPx else liftPx).roundToInt()
                            IntOffset(sx, sy)
                        }
                            .widthIn(max = 132.dp).heightIn(min = 40.dp)
                            .alpha(if (st?.optBoolean("muted") == true) 0.45f else 1f)
                            .clip(shape)
                            .background(if (talking) talkingC else palette.card)
                            .border(BorderStroke(if (selected) 2.5.dp else 1.2.dp, if (selected) palette.action else palette.vivid.copy(alpha = 0.7f)), shape)
                            .clickable(role = Role.Button, onClick = { radarViewSpotClick(onTap, selected, n) })
                            .semantics { contentDescription = desc }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            name,
                            color = if (talking) Color.White else palette.title,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            style = Type.nav.copy(fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
                if (caption != null) {
                    // The caption gets the outer direction back so its text is read and aligned
                    // correctly.
                    CompositionLocalProvider(LocalLayoutDirection provides direction) {
                        Box(
                            Modifier.align(Alignment.BottomCenter).padding(horizontal = 14.dp, vertical = 10.dp)
                                .clip(boxShape(16.dp)).background(palette.card.copy(alpha = 0.94f))
                                .border(BorderStroke(1.dp, palette.hair), boxShape(16.dp))
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                            contentAlignment = Alignment.TopStart,
                        ) { Text(caption, color = palette.text, style = Type.small, textAlign = TextAlign.Center) }
                    }
                }
            }
        }
    }
}
