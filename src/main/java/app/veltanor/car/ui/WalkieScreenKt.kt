package app.veltanor.car.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.veltanor.car.R
import app.veltanor.car.core.Bidi
import app.veltanor.walkie.Walkie

import org.json.JSONObject

// Body of the status card: the connection code, the link states, the show-me chips
// and the peer list with mute controls.
@Composable
private fun ColumnScope.statusContent(model: AppViewModel, st: JSONObject, running: Boolean) {
    val scroll = rememberScrollState()
    Column(
        Modifier.weight(1f).verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The code, split after four characters; "open" when there is none.
        val code = if (st.isNull("code")) null else st.optString("code")
        // "ABCDEFGH" shows as "ABCD-EFGH"; a code of four or fewer characters still gets the dash.
        Text(
            if (code != null) Bidi.ltr(code.take(4) + "-" + code.drop(4)) else stringResource(R.string.wk_open),
            style = Type.title, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )

        // Link states for Bluetooth, Wi-Fi and internet, with their peer counts.
        val links = st.optJSONObject("links")
        for ((key, label) in listOf("bluetooth" to R.string.wk_bt, "wifi" to R.string.wk_wifi, "internet" to R.string.wk_net)) {
            val l = links?.optJSONObject(key)
            // optInt gives 0 for a missing count, and zero is dropped, so no "(0)" suffix appears.
            val n = l?.optInt("peers")?.takeIf { it > 0 }
            Muted(
                stringResource(label) + ": " +
                    stringResource(stateText(l?.optString("state"))) +
                    (n?.let { " ($it)" } ?: ""),
                style = Type.body,
            )
        }

        // Whether this car is shown to peers; an unset choice counts as off.
        if (running) {
            // Both false and null read as off here.
            val on = model.walkieShow == true
            val car = model.walkieCar
            Text(stringResource(R.string.wk_show_me), style = Type.section)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Chip(stringResource(R.string.wk_show_on), on, { if (!on) model.walkieShow = true }, Modifier.weight(1f))
                // Tapping off writes false when the car is shown or the choice is still unset, so
                // an unset choice becomes an explicit off; it never rewrites a stored false.
                Chip(stringResource(R.string.wk_show_off), !on, { if (on || model.walkieShow == null) model.walkieShow = false }, Modifier.weight(1f))
            }
            // Names the shown car when there is one, otherwise explains the option.
            Muted(
                if (on && car.isNotEmpty()) stringResource(R.string.wk_my_car, car)
                else stringResource(R.string.wk_show_me_body),
            )
        }

        // Nearby peers, each with a mute toggle.
        val peers = st.optJSONArray("peers")
        // A missing array counts as nobody nearby.
        val n = peers?.length() ?: 0
        Text(
            if (n == 0) stringResource(R.string.wk_nobody) else stringResource(R.string.wk_near, n),
            style = Type.section,
        )
        for (i in 0 until n) {
            // n is zero whenever peers is null, so the loop only runs with an array.
            val p = peers!!.getJSONObject(i)
            // The name column takes the spare width; the mute chip keeps its size.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    // A missing or empty name falls back to the anonymous label.
                    Text(p.optString("name").ifEmpty { stringResource(R.string.wk_anon) }, style = Type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Distance, only when known.
                    if (!p.isNull("metres")) Muted(stringResource(R.string.wk_metres, p.optInt("metres")), maxLines = 1)
                }
                // The label names the action and the selected state shows the current mute; a tap
                // asks for the opposite of the mute value in this snapshot.
                Chip(
                    stringResource(if (p.optBoolean("muted")) R.string.wk_unmute else R.string.wk_mute),
                    p.optBoolean("muted"),
                    { Walkie.mute(p.optString("id"), !p.optBoolean("muted")) },
                )
            }
        }

        OdoButton(stringResource(R.string.wk_stop), onClick = { model.stopWalkie() }, modifier = Modifier.fillMaxWidth(), false)
    }
}
