package app.veltanor.car.ui

import app.veltanor.car.core.RankedCenter

import java.util.Comparator

/** Orders the focused center before all others. */
internal class CentersFocusComparator(private val focus: Int?) : Comparator<RankedCenter> {
  /**
   * Arguments are swapped so that true sorts first; pairs where neither is focused compare equal.
   */
  public override fun compare(a: RankedCenter, b: RankedCenter): Int =
      (focus == b.center.id).compareTo(focus == a.center.id)
}
