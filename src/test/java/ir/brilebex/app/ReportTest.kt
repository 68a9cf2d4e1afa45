/*
 * Checks the report tab after seeding two medicines with a dose each midnight and a set of taken
 * doses, the text passed to the share chooser, and adding and deleting a blood-pressure reading.
 * Figures are read from the screen in Persian digits and percentages; the shared text is taken
 * from the chooser intent Robolectric records. The vitals test starts without seeding and checks
 * the Repository after each action.
 */
package ir.brilebex.app

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.brilebex.app.data.DoseStatus
import ir.brilebex.app.data.Medicine
import ir.brilebex.app.data.Repository
import ir.brilebex.app.util.Jalali
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 6: the report tab, its shared text and the vitals. */
@RunWith(AndroidJUnit4::class)
class ReportTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val repo get() = Repository.get(appContext)
    private val today = LocalDate.now()

    @Before fun setUp() = resetApp()
    @After fun tearDown() { scenario?.close() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun seen(text: String) = compose.onNodeWithText(text).assertExists()
    private fun waitFor(cond: () -> Boolean) { compose.waitUntil(5_000, cond); compose.waitForIdle() }

    /** Two daily midnight medicines for 30 days: metformin taken the last 7 days, aspirin today only (8 of 14 in a week). */
    private fun openReport() {
        // Started 29 days ago, so with today the medicines span 30 days, which the 30-day range
        // fills exactly.
        val start = today.minusDays(29).toEpochDay()
        val met = Medicine(id = "met", name = "متفورمین", times = listOf(0), startDay = start)
        val asp = Medicine(id = "asp", name = "آسپرین", times = listOf(0), startDay = start)
        runBlocking {
            repo.saveMedicine(met)
            repo.saveMedicine(asp)
            // Seven taken metformin doses, today and the six days before.
            for (i in 0L..6L) repo.setDose("met", today.minusDays(i).toEpochDay(), 0, DoseStatus.TAKEN)
            repo.setDose("asp", today.toEpochDay(), 0, DoseStatus.TAKEN)
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        click("گزارش")
    }

    @Test fun adherenceFigureAndALongerRange() {
        openReport()
        // 8 of 14 doses is 57.14%, shown as ۵۷٪.
        seen("۵۷٪")
        seen("۸ نوبت از ۱۴ نوبت مصرف شد")
        click("۳۰ روز")
        seen("۱۳٪") // 8 of 60
        seen("۸ نوبت از ۶۰ نوبت مصرف شد")
    }

    @Test fun sharedTextHoldsRangeFigureAndEachMedicine() {
        openReport()
        // The share button lies below the fold, so the scrollable node is scrolled until it is on
        // screen.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("اشتراک‌گذاری گزارش"))
        click("اشتراک‌گذاری گزارش")
        // Sharing starts a chooser wrapping the real send intent, which holds the report as
        // EXTRA_TEXT.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The default range covers seven days, from six days ago to today.
        assertTrue(text, text.contains("بازه: ${Jalali.long(today.minusDays(6))} تا ${Jalali.long(today)}"))
        assertTrue(text, text.contains("پایبندی کلی: ۵۷٪"))
        assertTrue(text, text.contains("• متفورمین") && text.contains("پایبندی ۱۰۰٪"))
        // Aspirin has 1 of 7 doses taken, 14.28%, shown as ۱۴٪; metformin has 7 of 7.
        assertTrue(text, text.contains("• آسپرین") && text.contains("پایبندی ۱۴٪"))
    }

    @Test fun vitalWithoutNumberIsRefusedThenAddedAndDeleted() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        click("گزارش")
        click("ثبت عدد جدید")
        // Submitting with no numbers is refused with a message and stores nothing.
        click("ثبت")
        seen("عدد را درست وارد کنید.")
        assertTrue(repo.current.vitals.isEmpty())
        compose.onNodeWithText("فشار بالا").performTextInput("۱۲۰")
        // The first value is typed in Persian digits and the second in Latin ones; both must read
        // as numbers.
        compose.onNodeWithText("فشار پایین").performTextInput("80")
        click("ثبت")
        waitFor { repo.current.vitals.isNotEmpty() }
        // The two numbers are stored as v1 and v2 in typing order.
        assertEquals(120.0 to 80.0, repo.current.vitals.single().let { it.v1 to it.v2 })
        val row = compose.onNodeWithText("فشار خون: ", substring = true)
        row.assertExists()
        // A semantics click: the delete button lies under the bottom bar.
        row.onParent().onChildren().filterToOne(hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        waitFor { repo.current.vitals.isEmpty() }
        compose.onNodeWithText("فشار خون: ", substring = true).assertDoesNotExist()
    }
}
