/*
 * Drives the costs, expense and document screens from the app's start against the test server.
 * Prep saves the car for every test and, for finance, adds spends placed on the edges of each date
 * range. The activity launches after Prep, so the first sync pushes that data. Each test waits for
 * the sync, acts through the UI, then checks the screen and the rows the server lists.
 */
package app.veltanor.car

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.veltanor.car.core.Bidi
import app.veltanor.car.core.Expense
import app.veltanor.car.core.ServiceRecord
import app.veltanor.car.core.SpendReports
import app.veltanor.car.ui.Fmt
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID

/** Issue 9's report jobs (5–7: costs, expenses, documents), run from the app's start against stubs/server.py. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class ReportsJobsTest {
    private val car = Jobs.vehicle()
    private val today = LocalDate.now()

    /** USD spends at the range edges, amounts as bits so each total tells which ones a range holds. */
    private val edges = listOf(0L, 6, 7, 29, 30).mapIndexed { i, back -> today.minusDays(back) to (1 shl i).toDouble() } +
        today.minusMonths(5).withDayOfMonth(1).let { listOf(it to 32.0, it.minusDays(1) to 64.0) } +
        today.withDayOfYear(1).let { listOf(it to 128.0, it.minusDays(1) to 256.0) }

    private fun expense(on: LocalDate, category: String, amount: Double, currency: String, km: Double? = null,
                        liters: Double? = null, full: Boolean? = null) =
        Expense(UUID.randomUUID().toString(), car.id, on.toString(), category, amount, currency, km, liters, full)

    @get:Rule(order = 0) val server = UseServer()
    /**
     * The vehicle is saved for every test; the spends only for finance.
     */
    @get:Rule(order = 1) val prep = Prep { test ->
        val repo = Jobs.app.repo
        repo.saveVehicle(car)
        if (test == "finance") {
            edges.forEachIndexed { i, (on, amount) ->
                repo.saveExpense(expense(on, if (i == 0) "wash" else "parking", amount, "USD", if (i < 2) 11_000.0 - 100 * i else null))
            }
            // Two full tanks 500 km apart: the second's 36 L over 500 km.
            repo.saveExpense(expense(today.minusDays(40), "fuel", 60_000.0, "IQD", 10_000.0, 40.0, true))
            // 60,000 plus 54,000 gives the 114,000 IQD total. The second full tank's 36 L over 500
            // km gives 7.2 L/100 km.
            repo.saveExpense(expense(today.minusDays(20), "fuel", 54_000.0, "IQD", 10_500.0, 36.0, true))
            // A service record with no amount, which the screen counts as the one entry without
            // one.
            repo.saveRecord(ServiceRecord(UUID.randomUUID().toString(), car.id, today.minusDays(10).toString(), null,
                "brakes", null, null, null, null, null, emptyList(), null, null, null, emptyList(), false, null, null, null, null))
        }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    /**
     * Scrolls first where the node allows it; runCatching lets nodes outside a scrolling container
     * still be clicked.
     */
    private fun click(s: String, sub: Boolean = false) = rule.text(s, sub).apply { runCatching { performScrollTo() } }.performClick()

    /** Waits for the first sync to have put the car (and what it holds) on the server. */
    private fun synced() = rule.await { rule.vm.catalog != null && !rule.vm.syncing &&
        Jobs.app.repo.vehicles().all { !it.dirty } && rule.vm.expenses.none { it.pending } }

    /**
     * Unlike the passport tests, this keeps rows whatever their deletedAt.
     */
    private fun serverRows(kind: String): List<JSONObject> =
        Jobs.json("GET", "/api/v1/vehicles/${car.id}/$kind").getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test fun finance() {
        synced()
        click("Costs")
        rule.waitText("Fuel consumption")
        // The expected USD total for a range that runs from the given day up to today.
        fun usd(from: LocalDate) = Fmt.money(edges.filter { it.first >= from }.sumOf { it.second }, "USD")!!
        fun day(d: LocalDate) = Fmt.date(d.toString())!!
        // Six months by month: a card per currency with its categories and months, the unpriced visit,
        // and consumption from the full tanks.
        assertTrue(rule.shows(usd(today.minusMonths(5).withDayOfMonth(1)), sub = false))
        assertTrue(rule.shows(Fmt.money(114_000.0, "IQD")!!, sub = false))
        assertTrue(rule.shows("Car wash") && rule.shows("Parking") && rule.shows("Fuel"))
        assertTrue(rule.shows(Bidi.ltr("%d/%02d".format(today.year, today.monthValue)), sub = false))
        assertTrue(rule.shows("1 entry has no amount"))
        assertTrue(rule.shows("7.2 L/100 km") && rule.shows("Based on 500 km"))
        // The presets' edges: both ends count.
        click("7 days"); rule.waitText(usd(today.minusDays(6)), sub = false)
        // One currency with two odometer readings: 3 USD over 100 km.
        assertTrue(rule.shows(Fmt.money(0.03, "USD")!! + " per km", sub = false) && rule.shows("Based on 100 km"))
        // The fuel spends lie 20 and 40 days back, outside the range, so no IQD card shows.
        assertFalse(rule.shows("IQD"))
        // From 29 days back: 1 + 2 + 4 + 8 = 15 USD, while the 16 at 30 days stays out.
        click("30 days"); rule.waitText(usd(today.minusDays(29)), sub = false)
        // From 1 January: the range includes 128 and leaves out the 256 of the day before.
        click("1 year"); rule.waitText(usd(today.withDayOfYear(1)), sub = false)
        // By day: one row per day that has spend.
        click("Day")
        assertTrue(rule.shows(day(today.minusDays(6)), sub = false))
        // A custom date that doesn't read shows its hint and counts as today.
        click("Custom")
        // Month 13 does not read, so the hint shows and From falls back to today.
        field("From").performTextReplacement("2026-13-01")
        rule.waitText("Enter dates like ${Bidi.ltr(today.toString())}")
        assertTrue(rule.shows("${day(today)} – ${day(today)}", sub = false))
        // A readable date clears the hint.
        field("From").performTextReplacement(today.minusDays(40).toString())
        assertFalse(rule.shows("Enter dates like"))
        // By week (Saturday to Friday), the last one cut at today.
        click("Week")
        // The last week starts at weekStart(today) and is cut at today. The 40-day custom range
        // still holds both fuel spends, 114,000 IQD.
        rule.waitText("${day(SpendReports.weekStart(today))} – ${day(today)}", sub = false)
        assertTrue(rule.shows(Fmt.money(114_000.0, "IQD")!!, sub = false))
    }

    @Test fun expenses() {
        synced()
        click("Costs")
        click("Add expense")
        // A combustion car: fuel is offered, charging is not.
        assertTrue(rule.shows("Fuel"))
        assertFalse(rule.shows("Charging"))
        click("Car wash")
        // A negative amount keeps Save disabled.
        field("Amount").performTextReplacement("-5")
        rule.text("Save").assertIsNotEnabled()
        field("Amount").performTextReplacement("12.5")
        click("USD", sub = true)
        click("Save")
        rule.waitText("12.5 USD")
        click("Add fuel")
        field("Amount").performTextReplacement("60000")
        field("Liters").performTextReplacement("40")
        // Marks the tank as not full, which the server row stores as fullTank false.
        click("Not full")
        field("Odometer").performTextReplacement("20500")
        click("Save")
        rule.waitText("60,000 IQD")
        rule.await { serverRows("expenses").size == 2 }
        // Sorting on "not wash" puts wash first, since false sorts before true.
        val (wash, fuel) = serverRows("expenses").sortedBy { it.getString("category") != "wash" }
        // The odometer left as it came: the car's own reading.
        assertEquals(listOf("wash", 12.5, "USD", today.toString(), 20_000.0), listOf(wash.getString("category"),
            wash.getDouble("amount"), wash.getString("currency"), wash.getString("spentOn"), wash.getDouble("odometerKm")))
        // A spend that isn't fuel carries no liters or full-tank flag.
        assertTrue(wash.isNull("liters") && wash.isNull("fullTank"))
        assertEquals(listOf("fuel", 60_000.0, "IQD", 40.0, false, 20_500.0), listOf(fuel.getString("category"), fuel.getDouble("amount"),
            fuel.getString("currency"), fuel.getDouble("liters"), fuel.getBoolean("fullTank"), fuel.getDouble("odometerKm")))
    }

    @Test fun documents() {
        synced()
        click("Documents")
        rule.waitText("No documents yet")
        rule.onNodeWithContentDescription("Add document").performClick()
        click("Insurance")
        field("Title").performTextReplacement("Policy 7")
        field("Number").performTextReplacement("AB-123")
        // 31 April doesn't exist: no save.
        field("Day").performTextReplacement("31")
        field("Month").performTextReplacement("4")
        field("Year").performTextReplacement("2030")
        rule.text("Enter a valid date.").assertExists()
        rule.text("Save").assertIsNotEnabled()
        field("Day").performTextReplacement("5")
        click("Save")
        rule.waitText("Policy 7")
        rule.text("Expires", sub = true).assertExists()
        // Days left are counted from today to 5 April 2030.
        rule.text("${ChronoUnit.DAYS.between(today, LocalDate.of(2030, 4, 5))} days left").assertExists()
        rule.await { serverRows("documents").size == 1 }
        val doc = serverRows("documents").single()
        assertEquals(listOf("insurance", "Policy 7", "AB-123", "2030-04-05"),
            listOf(doc.getString("kind"), doc.getString("title"), doc.getString("number"), doc.getString("expiresOn")))

        // Edit: the fields hold the saved day; a year ahead shows, then six months ahead is saved.
        click("Policy 7")
        // The edit form splits the saved date back into its day, month and year fields.
        listOf("Day" to "5", "Month" to "4", "Year" to "2030").forEach { (f, v) -> field(f).assert(hasText(v)) }
        // The one-year choice is only shown, not saved; the six-month choice replaces it before
        // Save.
        click("In 1 year")
        rule.text(Fmt.date(today.plusYears(1).toString())!!).assertExists()
        click("In 6 months")
        click("Save")
        val six = today.plusMonths(6)
        rule.await { serverRows("documents").single().optString("expiresOn") == six.toString() }
        rule.waitText("${ChronoUnit.DAYS.between(today, six)} days left")

        click("Policy 7")
        // No date clears the expiry, and the server then holds null.
        click("No date")
        click("Save")
        rule.await { serverRows("documents").single().isNull("expiresOn") }
        rule.waitText("No expiry date")

        click("Policy 7")
        click("Delete")
        rule.text("Delete this document?").assertExists()
        // The last Delete node is the dialog's confirm button.
        rule.onAllNodesWithText("Delete").onLast().performClick()
        rule.waitText("No documents yet")
        rule.await { serverRows("documents").isEmpty() }
    }
}
