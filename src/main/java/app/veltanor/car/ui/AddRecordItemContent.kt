package app.veltanor.car.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class AddRecordItemContent(
    private val items: List<Any?>,
    private val categoryState: MutableState<String>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        @Suppress("NAME_SHADOWING")
        var changed = changed
        // If the caller left the scope bits (0x6) unset, ask the composer: 0x4 means changed, 0x2
        // means the same.
        if (changed and 0x6 == 0) {
            changed = changed or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            changed = changed or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body is skipped only when the bits under mask 0x93 read exactly 0x92. The slot
        // contents are then kept.
        if (!composer.shouldExecute(changed and 0x93 != 0x92, changed and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        }
        // Each item must be a String, or this cast throws ClassCastException.
        val cat = items[index] as String
        composer.startReplaceGroup(329014712)
        run {
            val c = cat
            val label = categoryLabel(c, composer, 0)
            val selected = categoryState.value == c
            // the click handler is kept until the state or the category changes
            val invalid = composer.changed(categoryState) or composer.changed(c)
            var onClick = composer.rememberedValue()
            // Composer.Empty means no handler has been stored in this slot yet, so one is always
            // made on first run.
            if (invalid || onClick === Composer.Empty) {
                onClick = { categoryState.value = c }
                composer.updateRememberedValue(onClick)
            }
            Chip(label, selected, onClick as () -> Unit, null, composer, 0, 8)
        }
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
