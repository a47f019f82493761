package app.veltanor.car.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalDate

/** The rules the report jobs rest on: document expiry, the document form's date fields, the expense categories. */
class ReportsRulesTest {
    private val today = LocalDate.of(2026, 3, 1)
    private fun doc(expires: String?) = CarDocument(expires.orEmpty(), "v", "insurance", null, null, expires)

    @Test fun documentExpiryCountsWholeDaysAndSoonIsThirtyDaysOrLess() {
        // A timestamp reads as its day; across February's end; a date that doesn't read is no expiry.
        assertEquals(30L, doc("2026-03-31T23:00:00Z").daysLeft(today))
        assertEquals(-1L, doc("2026-02-28").daysLeft(today))
        assertNull(doc("31/03/2026").daysLeft(today))
        val states = listOf(null, "soon", "2026-02-28", "2026-03-01", "2026-03-31", "2026-04-01").map { doc(it).state(today) }
        assertEquals(listOf(DocState.NO_EXPIRY, DocState.NO_EXPIRY, DocState.EXPIRED, DocState.DUE_SOON, DocState.DUE_SOON,
            DocState.VALID), states)
        // The list: soonest first, no date last.
        assertEquals(listOf("2026-02-28", "2026-04-01", ""), CarDocument.sorted(listOf(doc(null), doc("2026-04-01"), doc("2026-02-28"))).map { it.id })
    }

    @Test fun documentDateFieldsTakeDigitsAndOnlyRealDaysOfThisCentury() {
        // Arabic-Indic digits typed on the phone's keyboard count as digits; the rest is dropped, then cut.
        assertEquals("12", CarDocument.digitsOnly("1a2-3", 2))
        assertEquals("2027", CarDocument.digitsOnly("٢٠٢٧٩", 4))
        assertEquals("2028-02-29", CarDocument.dateOf(" 29", "2 ", "2028"))
        assertEquals("2027-03-05", CarDocument.dateOf("05", "03", "2027"))
        listOf(Triple("29", "2", "2027"), Triple("31", "4", "2027"), Triple("1", "13", "2027"), Triple("1", "1", "27"),
            Triple("1", "1", "2100"), Triple("", "1", "2027"), Triple("0", "1", "2027")).forEach { (d, m, y) ->
            assertNull("$d/$m/$y", CarDocument.dateOf(d, m, y))
        }
    }

    @Test fun expenseCategoriesFollowThePowertrain() {
        val all = Expense.CATEGORIES
        assertEquals(all - "fuel", Expense.categoriesFor("bev"))
        assertEquals(all - "charging", Expense.categoriesFor("ice"))
        assertEquals(all - "charging", Expense.categoriesFor("hev"))
        assertEquals(all, Expense.categoriesFor("phev"))
        assertEquals(all, Expense.categoriesFor(null))
    }
}
