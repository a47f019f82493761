/*
 * Immutable pairing of a service record list with a numeric cursor.
 */
package app.veltanor.car.data

import app.veltanor.car.core.ServiceRecord

class RecordCache(
    val records: List<ServiceRecord>,
    val cursor: Long,
)
