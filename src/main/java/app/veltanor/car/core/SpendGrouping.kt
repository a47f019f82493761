package app.veltanor.car.core

/** For the spend timeline: buckets are days, calendar weeks (Saturday→Friday), or months. */
enum class SpendGrouping { DAY, WEEK, MONTH }
