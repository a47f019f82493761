/*
 * Sums spending for one currency; peak and spent are recomputed from buckets on every read.
 */
package app.veltanor.car.core

class CurrencyReport(
  val currency: String,
  val total: Double,
  val count: Int,
  val buckets: List<SpendBucket>,
  val byCategory: List<Pair<String, Double>> = emptyList(),) {
  /**
   * Falls back to 0.0 when buckets is empty.
   */
  val peak: Double get() = buckets.maxOfOrNull { it.amount } ?: 0.0
  /**
   * Keeps only buckets whose count is above zero.
   */
  val spent: List<SpendBucket> get() = buckets.filter { it.count > 0 }
}
