/*
 * Renders the service record at a list index as a row bound to the view model.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.veltanor.car.core.ServiceRecord

class MaintenanceItemContent(
    private val items: List<Any?>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Any item that is not a ServiceRecord throws a ClassCastException here.
        val record = items[index] as ServiceRecord
        RecordRow(vm, record)
    }
}
