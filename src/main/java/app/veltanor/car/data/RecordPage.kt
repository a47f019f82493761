package app.veltanor.car.data

import app.veltanor.car.core.ServiceRecord

/**
 * One page of service records, plus the paging cursor that came with it.
 */
class RecordPage(val records: List<ServiceRecord>, val cursor: Long?)
