package app.veltanor.car.ui

import android.os.Handler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.veltanor.car.R
import app.veltanor.walkie.Walkie
import org.json.JSONArray
import org.json.JSONObject

@Composable fun rememberWalkie(): JSONObject {
    // Seeded synchronously so the first frame shows current state before any notification arrives.
    val s = remember { mutableStateOf(Walkie.state()) }
    val ctx = LocalContext.current; val mh = remember { Handler(ctx.mainLooper) }
    DisposableEffect(Unit) {
        // Walkie may notify from any thread; state is updated on the main looper.
        val l: () -> Unit = { mh.post { s.value = Walkie.state() } }
        // Unlisten needs the same lambda instance that was registered, so l is kept rather than
        // rebuilt.
        Walkie.listen(l); onDispose { Walkie.unlisten(l) }
    }
    // Parses only when the state value changes, so recompositions reuse the same object.
    return remember(s.value) { JSONObject(s.value) }
}
@Composable fun WalkieScreen(vm: AppViewModel) {
    val obj = rememberWalkie()
    val q = stringResource(R.string.wk_title)
    OverlayScaffold(q, { vm.setOverlay(null) }) {
        // A missing "on" key reads as false, so the setup form is shown.
        if (obj.optBoolean("on")) Live(vm, obj) else Setup(vm)
    }
}

@Composable private fun Setup(vm: AppViewModel) {
    val n = LocalContext.current
    // Seeded from prefs once; edits stay local until the button is pressed.
    val em = remember { mutableStateOf(Prefs.userEmail(n)) }; val rm = remember { mutableStateOf(Prefs.defaultRoom(n)) }
    Text(stringResource(R.string.wk_hint), style = MaterialTheme.typography.bodySmall)
    val q2 = stringResource(R.string.wk_email); OverlayActionField(em.value, { em.value = it }, q2, false)
    val q3 = stringResource(R.string.wk_room);   OverlayActionField(rm.value, { rm.value = it }, q3, false)
    // Setup is stored before going online, using the same trimmed values that enable the button.
    Button(
        onClick = { Walkie.setSetup(em.value.trim(), rm.value.trim()); Walkie.on(n) },
        enabled = em.value.trim().isNotEmpty() && rm.value.trim().isNotEmpty(),
        modifier = Modifier.fillMaxWidth()
    ) { Text(stringResource(R.string.wk_go_online)) }
}

@Composable private fun Live(vm: AppViewModel, obj: JSONObject) {
    val n = LocalContext.current
    // A missing users array is treated as empty.
    val users = obj.optJSONArray("users") ?: JSONArray()
    if (users.length() == 0) stringResource(R.string.wk_empty)?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    else for (i in 0 until users.length()) { U(vm, users[i]) }
    // optString gives an empty string when "connState" is absent.
    Text(
        stringResource(R.string.conn_state, obj.optString("connState")),
        style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    val q = stringResource(R.string.wk_offline)
    OverlayActionButton(q) { Walkie.off(n) }
}
private const val NEAR_EVERY_MS = 5000L
