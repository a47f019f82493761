package app.veltanor.car.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import app.veltanor.car.core.WatchFor

class RemindersWatchItemContent(
    private val items: List<Any?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        @Suppress("NAME_SHADOWING")
        var changed = changed
        if (changed and 0x6 == 0) {
            changed = changed or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            changed = changed or if (composer.changed(index)) 0x20 else 0x10
        }
        // The card is skipped only when the bits under mask 0x93 read exactly 0x92.
        if (!composer.shouldExecute(changed and 0x93 != 0x92, changed and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        }
        // Each item must be a WatchFor, or this cast throws ClassCastException.
        val wf = items[index] as WatchFor
        composer.startReplaceGroup(215141604)
        // The card body is remembered under its own key and draws from the wf captured in this
        // call.
        OdoCard(Modifier.fillMaxWidth(), null, RowPadding, rememberComposableLambda(259289552, true, { cardScope: ColumnScope, composer: Composer, changed: Int ->
            if (!composer.shouldExecute(changed and 0x11 != 0x10, changed and 1)) {
                composer.skipToGroupEnd()
                return@rememberComposableLambda
            }
            if (isTraceInProgress()) {
                traceEventStart(259289552, changed, -1, "app.veltanor.car.ui.RemindersScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PassportScreens.kt:325)")
            }
            // The name uses the section text style, read through the current composer.
            Text(wf.name, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, Type.getSection(composer, 6), composer, 0, 0, 65534)
            // The signs appear below the name in a muted body style.
            Muted(wf.signs, null, Type.body, 0, composer, 0, 10)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }, composer, 54), composer, 3462, 2)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
