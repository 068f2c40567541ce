/*
 * Plain unit tests, run without Robolectric, for the shared helpers that screens format and read
 * data with: rupees, shortDate, daysUntil, the JSONObject readers str and num, and Standing.of.
 */
package com.zalroren.finance

import com.zalroren.finance.ui.Standing
import com.zalroren.finance.ui.daysUntil
import com.zalroren.finance.ui.num
import com.zalroren.finance.ui.rupees
import com.zalroren.finance.ui.shortDate
import com.zalroren.finance.ui.str
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalDate

/** The reading and formatting rules every screen draws with. */
class RulesTest {
    @Test fun moneyIsGroupedTheIndianWay() {
        // Indian grouping puts a comma after the last three digits and then one every two. Paise
        // show only when they are not zero, and the minus sign goes before the rupee sign.
        assertEquals(listOf("₹0", "₹999", "₹1,000", "₹1,25,000", "₹1,23,45,678.50", "-₹4,727.74"),
            listOf(0.0, 999.0, 1000.0, 125000.0, 12345678.5, -4727.74).map { it.rupees() })
    }

    @Test fun datesReadAsDayMonthYear() {
        assertEquals("12 Mar 2025", "2025-03-12".shortDate())
        // A timestamp with an offset is shown by its own local date.
        assertEquals("1 Apr 2026", "2026-04-01T18:30:00+05:30".shortDate())
        assertNull(null.shortDate())
        // Text that is not a date comes back unchanged.
        assertEquals("soon", "soon".shortDate())
        assertEquals(3, daysUntil(LocalDate.now().plusDays(3).toString()))
        // Any time part is ignored, so yesterday is −1.
        assertEquals(-1, daysUntil(LocalDate.now().minusDays(1).toString() + "T10:00:00Z"))
        assertNull(daysUntil(null))
        assertNull(daysUntil("not a date"))
    }

    @Test fun missingBlankAndNullFieldsReadAsNothing() {
        val o = JSONObject("""{"a": null, "b": "  ", "c": "x", "n": "12.5", "z": null}""")
        // A null, blank or missing field reads as null.
        assertEquals(listOf(null, null, "x", null), listOf("a", "b", "c", "missing").map { o.str(it) })
        // Numeric strings are parsed, and a null or missing field reads as 0.0.
        assertEquals(listOf(12.5, 0.0, 0.0), listOf("n", "z", "missing").map { o.num(it) })
    }

    @Test fun aLoanIsClosedWhenDoneAndLateWhenOverdue() {
        fun of(json: String) = Standing.of(JSONObject(json))
        // Both "completed" and "Closed" count as closed. An active loan with an overdue amount is
        // late, and one with no overdue field is on track.
        assertEquals(Standing.CLOSED, of("""{"status": "completed", "overdueAmount": 0}"""))
        assertEquals(Standing.CLOSED, of("""{"status": "Closed"}"""))
        assertEquals(Standing.LATE, of("""{"status": "active", "overdueAmount": 4728}"""))
        assertEquals(Standing.ON_TRACK, of("""{"status": "active"}"""))
    }
}
