/*
 * Drives MainActivity under Robolectric with a Compose rule to check that settings, file export
 * and import, and restarts reach the JSON data file. Each test starts from resetApp and saves
 * medicines through the Repository before launch. It then taps nodes by their visible text and
 * answers the document picker by handing a result to the shadow activity. Picked content URIs are
 * backed by byte streams registered on the shadow content resolver. Checks read either the
 * repository's current state or the file decoded with Repository.json.
 */
package ir.brilebex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.brilebex.app.data.AppData
import ir.brilebex.app.data.Medicine
import ir.brilebex.app.data.Repository
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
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
import org.robolectric.Shadows.shadowOf

/** Jobs 7 (but sign-in) and 11: settings, the file backup and storage. */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    /**
     * An empty rule, because each test starts the activity itself through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * A getter, so after resetApp or dropRepository it reaches whatever instance Repository.get
     * gives then.
     */
    private val repo get() = Repository.get(appContext)
    private val dataFile get() = File(appContext.filesDir, "brilebex.json")
    private val aspirin = Medicine(id = "asp", name = "آسپرین", startDay = LocalDate.now().toEpochDay())

    @Before fun setUp() = resetApp()
    @After fun tearDown() { scenario?.close() }

    private fun launch(vararg meds: Medicine) {
        // Saves are awaited before the activity starts, so it launches with them in place.
        runBlocking { meds.forEach { repo.saveMedicine(it) } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }
    private fun openSettings(vararg meds: Medicine) { launch(*meds); click("تنظیمات") }
    // A semantics click: a node scrolled into view may sit under the bottom bar.
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    private fun scrollClick(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        click(text)
    }
    /**
     * waitUntil fails the test after 5000 ms. waitForIdle then lets pending UI work settle before
     * assertions.
     */
    private fun waitFor(cond: () -> Boolean) { compose.waitUntil(5_000, cond); compose.waitForIdle() }
    private fun saved() = Repository.json.decodeFromString(AppData.serializer(), dataFile.readText())
    /**
     * Clears the singleton field by reflection, as resetApp does, but leaves the data file in
     * place.
     */
    private fun dropRepository() = Repository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    /** Answers the document picker that the last tap opened with [uri]. */
    private fun pick(uri: Uri) = scenario!!.onActivity { a ->
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun importFile(bytes: ByteArray) {
        val uri = Uri.parse("content://test/picked.json")
        // Registered before the taps, so the app reads these bytes when it opens the picked uri.
        shadowOf(appContext.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        scrollClick("بازیابی از فایل")
        click("انتخاب فایل")
        pick(uri)
    }

    @Test fun nameRemindersThemeAndLargeTextAreSaved() {
        openSettings()
        click("نام شما")
        compose.onNode(hasSetTextAction()).performTextInput("مریم")
        click("ذخیره")
        click("خاموش") // follow-up off
        click("۵ دقیقه") // snooze
        scrollClick("تیره")
        click("متن بزرگ‌تر")
        // Waits on largeText, the last setting changed. The exists check keeps saved from reading
        // a missing file.
        waitFor { dataFile.exists() && saved().settings.largeText }
        val s = saved().settings
        // Expects follow-up 0 from the off option, snooze 5 and theme 2 from the tapped theme
        // option.
        assertEquals(listOf("مریم", 0, 5, 2), listOf(s.name, s.followUpMinutes, s.snoozeMinutes, s.theme))
    }

    @Test fun exportThenImportRestoresMedicines() {
        openSettings(aspirin)
        val file = Uri.parse("content://test/backup.json")
        val out = ByteArrayOutputStream()
        shadowOf(appContext.contentResolver).registerOutputStream(file, out)
        scrollClick("ذخیره در فایل")
        // Answers the save picker. What the app writes lands in out, and the wait below needs at
        // least one byte.
        pick(file)
        waitFor { out.size() > 0 }
        // Removing the medicine leaves import something to restore; the wait below ends once a
        // medicine is back.
        runBlocking { repo.deleteMedicine("asp") }
        importFile(out.toByteArray())
        waitFor { repo.current.medicines.isNotEmpty() }
        assertEquals("آسپرین", repo.current.medicines.single().name)
        assertTrue(saved().settings.restored)
    }

    @Test fun fileThatIsNoBackupIsRefused() {
        openSettings(aspirin)
        importFile("سلام".toByteArray())
        // Waits for the refusal message, then expects the medicines to be left as they were.
        waitFor { compose.onAllNodes(hasText("این فایل نسخه‌ی پشتیبان دارویار نیست.")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf(aspirin), repo.current.medicines)
    }

    @Test fun dataSurvivesANewRepositoryLoad() {
        runBlocking { repo.saveMedicine(aspirin) }
        // The file written by the save survives, so the fresh instance must load aspirin from it.
        dropRepository()
        launch()
        compose.onNodeWithText("آسپرین").assertExists()
        assertEquals(listOf(aspirin), repo.current.medicines)
    }

    @Test fun unreadableFileIsKeptAsideAndTheAppStartsEmpty() {
        // Malformed JSON: the app is expected to start empty and keep the exact text in a separate
        // corrupt file.
        dataFile.writeText("{broken")
        launch()
        assertTrue(repo.current.medicines.isEmpty())
        assertEquals("{broken", File(appContext.filesDir, "brilebex.corrupt.json").readText())
    }
}
