package app.veltanor.car.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

// Draws one navigation tab: a rounded, clickable column holding an icon in a
// coloured box and a label, styled by whether the tab is the one currently
// selected.
@Composable
private fun NavItem(
    model: AppViewModel,
    tab: Tab,
    labelRes: Int,
    idleIcon: String,
    selectedIcon: String,
) {
    val p = LocalPalette.current
    // A tab counts as active only while no overlay covers it.
    val active = model.tab == tab && model.overlay == null
    // Modifier order matters here. clip comes before clickable so the press ripple stays inside
    // the 24dp rounded shape, and padding comes after clickable so taps on the padded edge still
    // select the tab.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 64.dp)
                .clip(RoundedCornerShape(24.dp))
                // Selecting a tab also dismisses any open overlay.
                .clickable(role = Role.Tab) { model.overlay = null; model.tab = tab }
                .padding(horizontal = 4.dp, vertical = 3.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The active icon sits in a 62x34dp rounded box filled with the vivid
        // accent; inactive icons get a transparent box.
        Box(
            modifier =
                Modifier
                    .width(62.dp).height(34.dp)
                    .clip(RoundedCornerShape(17.dp))
                    .background(if (active) p.vivid else Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            // The 17dp corner radius is half the 34dp box height, so the highlight is a pill with
            // fully round ends, and the 26dp icon leaves 4dp above and below. Active icons use
            // onVivid so they read against the vivid fill.
            OdoIcon(
                name = if (active) selectedIcon else idleIcon,
                color = if (active) p.onVivid else p.muted,
                size = 26.dp,
            )
        }
        // Inactive labels share the icon's muted colour, so the whole tab dims together.
        Text(
            stringResource(labelRes),
            color = if (active) p.title else p.muted,
            style = Type.nav,
            // Force all nav labels onto a single line, ellipsizing long
            // translations instead of line-wrapping.
            maxLines = 1,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )
    }
}
