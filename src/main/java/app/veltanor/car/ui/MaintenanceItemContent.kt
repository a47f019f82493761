package app.veltanor.car.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import app.veltanor.car.core.ServiceRecord

class MaintenanceItemContent(
    private val items: List<Any?>,
    private val vm: AppViewModel,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        @Suppress("NAME_SHADOWING")
        var changed = changed
        if (changed and 0x6 == 0) {
            changed = changed or if (composer.changed(scope)) 0x4 else 0x2
        }
        // If the caller left the index bits (0x30) unset, compare index: 0x20 means changed, 0x10
        // means the same.
        if (changed and 0x30 == 0) {
            changed = changed or if (composer.changed(index)) 0x20 else 0x10
        }
        // The row is skipped only when the bits under mask 0x93 read exactly 0x92.
        if (!composer.shouldExecute(changed and 0x93 != 0x92, changed and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        }
        // Each item must be a ServiceRecord, or this cast throws.
        val record = items[index] as ServiceRecord
        // This group must be closed by endReplaceGroup before any trace end.
        composer.startReplaceGroup(-581345086)
        RecordRow(vm, record, composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
