/*
 * Holds one size per corner plus a cut flag; all(r) gives all four corners the same r.
 */
package app.veltanor.car.core

data class Corners(val topStart: Float, val topEnd: Float, val bottomEnd: Float, val bottomStart: Float, val cut: Boolean = false) {
  companion object { fun all(r: Float, cut: Boolean = false) = Corners(r, r, r, r, cut) }
}
