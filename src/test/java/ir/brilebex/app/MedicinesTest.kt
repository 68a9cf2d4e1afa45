/*
 * Drives the add, edit, pause and delete screens and the Today and Medicines tabs through their
 * visible texts, checking the stored medicines in Repository after each step. Medicines are seeded
 * into the Repository before MainActivity starts; save() presses the form's save button, and
 * closed() waits until no node with that text remains, which marks the return to the tabs. Dose
 * tests then press the Today tab's buttons and check stock and dose logs.
 */
package ir.brilebex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.brilebex.app.data.Frequency
import ir.brilebex.app.data.Medicine
import ir.brilebex.app.data.Repository
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Jobs 2-5: add and edit a medicine, the Today and Meds tabs. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class MedicinesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val repo get() = Repository.get(appContext)
    /**
     * Fails unless exactly one medicine is stored, which each test here expects.
     */
    private val med get() = repo.current.medicines.single()

    @Before fun setUp() = resetApp()
    @After fun tearDown() { scenario?.close() }

    private fun launch(vararg meds: Medicine) {
        runBlocking { meds.forEach { repo.saveMedicine(it) } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun scrollClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * When more than one node shows ذخیره, the first one found is taken, after scrolling it into
     * view.
     */
    private fun save() = compose.onAllNodesWithText("ذخیره")[0].performScrollTo().performClick() // the button under the form
    private fun waitFor(cond: () -> Boolean) { compose.waitUntil(5_000, cond); compose.waitForIdle() }
    /** The edit screen has saved (or paused, or deleted) and popped back to the tabs. */
    private fun closed() = waitFor { compose.onAllNodesWithText("ذخیره").fetchSemanticsNodes().isEmpty() }
    private fun seen(text: String) = compose.onNodeWithText(text).assertExists()

    /**
     * As-needed medicines get no times; every other frequency gets one dose at 540 minutes, that
     * is 09:00.
     */
    private fun seed(name: String, stock: Double? = null, frequency: Frequency = Frequency.DAILY) = Medicine(
        id = Repository.newId(), name = name, stock = stock, frequency = frequency,
        times = if (frequency == Frequency.AS_NEEDED) emptyList() else listOf(9 * 60),
        startDay = LocalDate.now().toEpochDay(),
    )

    @Test fun addedMedicineShowsOnTodayAndMedsAndInTheFile() {
        launch()
        click("افزودن دارو")
        compose.onNodeWithText("نام دارو").performTextInput("آموکسی")
        // Typing a prefix shows the full name as a suggestion; tapping it replaces the typed text.
        click("آموکسی‌سیلین") // the DrugNames suggestion fills the name
        save()
        closed()
        assertEquals("آموکسی‌سیلین", med.name)
        seen("آموکسی‌سیلین")
        // A dose at 09:00 with a default amount of one tablet, as shown on the Today tab.
        seen("۰۹:۰۰ · ۱ عدد قرص")
        // The medicine must also reach the app's JSON file in filesDir, not only the in-memory
        // state.
        assertTrue(File(appContext.filesDir, "brilebex.json").readText().contains("آموکسی‌سیلین"))
        click("داروها")
        seen("آموکسی‌سیلین")
        seen("هر روز — ساعت ۰۹:۰۰")
    }

    @Test fun saveIsRefusedWithoutAName() {
        launch()
        click("افزودن دارو")
        save()
        seen("نام دارو را وارد کنید.")
        assertTrue(repo.current.medicines.isEmpty())
    }

    @Test fun weekdaysAreStoredAsIsoDays() {
        launch()
        click("افزودن دارو")
        compose.onNodeWithText("نام دارو").performTextInput("متفورمین")
        click("روزهای هفته")
        save()
        // Choosing weekly days without picking any day must be refused.
        seen("روزهای مصرف را انتخاب کنید.")
        // ش and ی are the Saturday and Sunday initials; scrolling first reaches chips below the
        // visible form.
        scrollClick("ش")
        scrollClick("ی")
        save()
        closed()
        // DayOfWeek values run from Monday 1 to Sunday 7, so Saturday is 6 and Sunday 7.
        assertEquals(listOf(6, 7), med.weekdays) // Saturday, Sunday
    }

    @Test fun editPauseAndDelete() {
        launch(seed("آسپرین"))
        click("داروها")
        click("آسپرین")
        compose.onNodeWithText("نام دارو").performTextClearance()
        compose.onNodeWithText("نام دارو").performTextInput("آسپرین ۸۰")
        save()
        closed()
        assertEquals("آسپرین ۸۰", med.name)
        click("آسپرین ۸۰")
        // Pausing saves and closes the screen like save does, which closed() waits for.
        scrollClick("توقف موقت")
        closed()
        assertTrue(med.paused)
        seen("متوقف")
        click("آسپرین ۸۰")
        scrollClick("حذف")
        // Answering no keeps the medicine, as the count check after it shows.
        click("خیر")
        assertEquals(1, repo.current.medicines.size)
        scrollClick("حذف")
        seen("حذف آسپرین ۸۰؟")
        click("بله")
        closed()
        assertTrue(repo.current.medicines.isEmpty())
        seen("هنوز دارویی ثبت نکرده‌اید")
    }

    @Test fun takenDoseTakesStockAndUndoGivesItBack() {
        launch(seed("لوزارتان", stock = 10.0))
        click("مصرف کردم")
        // One taken dose removes one unit: 10.0 becomes 9.0.
        waitFor { med.stock == 9.0 }
        seen("مصرف شد")
        click("بازگرداندن")
        // Undo restores the stock and removes the log, leaving no trace of the dose.
        waitFor { med.stock == 10.0 }
        assertTrue(repo.current.logs.isEmpty())
        click("رد کردن")
        waitFor { repo.current.logs.isNotEmpty() }
        seen("رد شد")
        // A skipped dose is logged but leaves the stock unchanged.
        assertEquals(10.0, med.stock)
    }

    @Test fun asNeededDoseIsLoggedAndRemoved() {
        launch(seed("ایبوپروفن", stock = 5.0, frequency = Frequency.AS_NEEDED))
        click("الان مصرف کردم")
        waitFor { med.stock == 4.0 }
        assertEquals(1, repo.current.logs.size)
        // The only node described as حذف here is the delete button of the logged as-needed dose.
        compose.onNodeWithContentDescription("حذف").performClick()
        waitFor { med.stock == 5.0 }
        assertTrue(repo.current.logs.isEmpty())
    }
}
