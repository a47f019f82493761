/*
 * Orders expenses by spentOn descending, so the largest spentOn value sorts first.
 */
package app.veltanor.car.data

import app.veltanor.car.core.Expense

class ExpenseSpentOnDescending<T> : Comparator<T> where T : Expense {
    override fun compare(a: T, b: T): Int {
        return compareValues(b.spentOn, a.spentOn)
    }
}
