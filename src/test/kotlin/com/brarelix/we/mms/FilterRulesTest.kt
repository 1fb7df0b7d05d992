package com.brarelix.we.mms

import android.view.View
import app.dashboard.adapters.AttendanceAdapter
import app.dashboard.adapters.CoursePlanAdapter
import org.jsoup.Jsoup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FilterRulesTest {

    @Test
    fun courseplanSearchMatchesEachFurtherFacultysRowByItsSubjectAndAnEmptyQueryGivesAllBack() {
        val rows = Jsoup.parse(
            "<table><tr><td>1</td><td>Consumer Behaviour</td><td>Dr. Mehta</td><td>Dr. Desai</td><td>-</td></tr>" +
                "<tr><td>Prof. Kulkarni</td><td>Dr. Desai</td><td>-</td></tr>" +
                "<tr><td>Prof. Pillai</td><td>Dr. Desai</td><td>-</td></tr>" +
                "<tr><td>2</td><td>Brand Management</td><td>Prof. Shah</td><td>Dr. Desai</td><td>-</td></tr></table>"
        ).select("tr")
        val adapter = CoursePlanAdapter(View(RuntimeEnvironment.getApplication()), ArrayList<Any>(rows))

        adapter.filter.filter("CONSUMER")
        PortalSession.waitFor { adapter.itemCount == 3 }
        assertEquals(rows.take(3), adapter.filteredElements)
        adapter.filter.filter("")
        PortalSession.waitFor { adapter.itemCount == 4 }
        adapter.filter.filter("dean")
        PortalSession.waitFor { adapter.itemCount == 0 }
    }

    @Test
    fun attendanceSearchMatchesEachFurtherFacultysRowByItsSubject() {
        val rows = Jsoup.parse(
            "<table><tr><td>1</td><td>Consumer Behaviour</td><td>Dr. Mehta</td><td>20</td><td>18</td><td>15</td></tr>" +
                "<tr><td>Prof. Kulkarni</td><td>6</td><td>6</td><td>5</td></tr>" +
                "<tr><td>Prof. Pillai</td><td>4</td><td>4</td><td>4</td></tr>" +
                "<tr><td>2</td><td>Brand Management</td><td>Prof. Shah</td><td>8</td><td>7</td><td>6</td></tr></table>"
        ).select("tr")
        val adapter = AttendanceAdapter(ArrayList<Any>(rows))

        adapter.filter.filter("consumer")
        PortalSession.waitFor { adapter.itemCount == 3 }
        assertEquals(rows.take(3), adapter.filteredElements)
    }
}
