/*
 * Runs the sign-in flow and the account actions of the settings screen against a backup server
 * script run as a separate Java process. StandIn starts that process once per JVM, publishes its
 * address and the codes it prints as system properties, and signs numbers in directly through Api.
 * LoginTest seeds the local Repository and, when needed, the server, opens the Settings tab,
 * drives the UI by visible text, and then checks the stored account, the local medicines and what
 * the server holds. The waits poll the Repository or the semantics tree, because network calls
 * finish after the clicks return.
 */
package ir.brilebex.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.brilebex.app.data.Account
import ir.brilebex.app.data.BackupPayload
import ir.brilebex.app.data.Medicine
import ir.brilebex.app.data.Repository
import ir.brilebex.app.data.Settings
import ir.brilebex.app.net.Api
import ir.brilebex.app.net.ApiException
import ir.brilebex.app.util.Fa
import java.io.File
import java.time.LocalDate
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The server stand-in (stubs/BackupServer.java) on a free port, one for the whole test JVM: Api reads
 * its address from brilebex.api, and the codes it "texts" are kept as system properties, which
 * every Robolectric sandbox sees.
 */
object StandIn {
    /**
     * The property check makes the server start at most once per JVM, even though each Robolectric
     * sandbox runs this initializer again.
     */
    init {
        if (System.getProperty("brilebex.api") == null) {
            val java = File(System.getProperty("java.home"), "bin/java").path
            // The server script runs through the java binary of the current JDK; its errors go to
            // the test's stderr.
            val p = ProcessBuilder(java, "stubs/BackupServer.java", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start()
            // The shutdown hook stops the server when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            val out = p.inputStream.bufferedReader()
            // The first line the server prints has the form "listening on <address>"; without it
            // the initializer throws rather than leave Api with no address.
            System.setProperty("brilebex.api", out.readLine()?.removePrefix("listening on ") ?: error("stand-in did not start"))
            // A daemon thread keeps reading the server's output and stores each printed code as
            // property otp.<phone>, so later lines replace earlier ones.
            thread(isDaemon = true) {
                out.forEachLine { l -> Regex("code for (\\d+): (\\d+)").find(l)?.let { System.setProperty("otp." + it.groupValues[1], it.groupValues[2]) } }
            }
        }
    }

    /**
     * "0912" followed by a 7-digit number from 1000000 to 9999999, giving an 11-digit mobile
     * number, for example 09121234567.
     */
    fun newPhone() = "0912" + Random.nextInt(1_000_000, 10_000_000)

    /** The code last texted to [phone], taken so that the next one is waited for. */
    fun code(phone: String): String {
        val end = System.currentTimeMillis() + 10_000
        // clearProperty returns the old value and removes it in one call, so a code is read once;
        // otherwise the loop polls every 20 ms for up to 10 seconds before failing.
        while (System.currentTimeMillis() < end) System.clearProperty("otp.$phone")?.let { return it } ?: Thread.sleep(20)
        error("no code for $phone")
    }

    /** Signs [phone] in straight through Api and returns the token. */
    fun token(phone: String) = runBlocking { Api.sendOtp(phone); Api.verifyOtp(phone, code(phone)).token }

    /**
     * Returns the backup's data, or null when the server holds no backup for the token.
     */
    fun backup(token: String) = runBlocking { Api.getBackup(token) }?.data

    /**
     * Each call gets a new id and starts today, so two medicines with the same name are still
     * distinct.
     */
    fun medicine(name: String) = Medicine(id = Repository.newId(), name = name, startDay = LocalDate.now().toEpochDay())
}

/** Job 8 (sign-in) and the account actions of job 7, against the stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class LoginTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Kept so tearDown can close the activity that launch opened; it stays null in tests that
     * never launch.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private val repo get() = Repository.get(appContext)
    private val account get() = repo.current.account
    private val phone = StandIn.newPhone()

    @Before fun setUp() = resetApp()
    @After fun tearDown() { scenario?.close() }

    /**
     * The account (null clears it) and the medicines are written before the activity starts, so
     * the first screen already reflects them; the helper ends on the Settings tab.
     */
    private fun launch(vararg meds: String, account: Account? = null) {
        runBlocking { repo.setAccount(account); meds.forEach { repo.saveMedicine(StandIn.medicine(it)) } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        click("تنظیمات")
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Confirm buttons can share their text with the button that opened the dialog, as with
     * بازیابی, so the match is limited to nodes inside a dialog.
     */
    private fun clickInDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    /**
     * After the condition holds, waitForIdle lets Compose redraw before the next assertion reads
     * the screen.
     */
    private fun waitFor(cond: () -> Boolean) { compose.waitUntil(10_000, cond); compose.waitForIdle() }
    private fun waitForText(text: String) = waitFor { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** From the phone step to the code step (the number typed in Persian digits); returns the code texted. */
    private fun requestCode(): String {
        // The number is typed in Persian digits, so the field must accept them.
        compose.onNodeWithText("شماره موبایل").performTextReplacement(Fa.toPersian(phone))
        click("دریافت کد تأیید")
        waitForText("کد تأیید")
        return StandIn.code(phone)
    }

    private fun signIn() {
        click("ورود با شماره موبایل")
        // The code is typed in Persian digits and, with no separate confirm button pressed,
        // entering it must be enough to submit it.
        compose.onNodeWithText("کد تأیید").performTextInput(Fa.toPersian(requestCode()))
    }

    /** The server already holds an account for [phone], named, with a backup of [meds]. */
    private fun seedServer(vararg meds: String) = StandIn.token(phone).also { token ->
        val payload = BackupPayload(exportedAt = 0, medicines = meds.map(StandIn::medicine), logs = emptyList(), vitals = emptyList(), settings = Settings(name = "سارا"))
        // The payload is encoded with the app's own serializer, so the restore reads it like a
        // backup the app itself uploaded.
        runBlocking { Api.setName(token, "سارا"); Api.putBackup(token, Repository.json.encodeToString(BackupPayload.serializer(), payload)) }
    }

    private fun names() = repo.current.medicines.map { it.name }

    @Test fun newNumberSignsInNamesAndUploadsLocalData() {
        launch("آموکسی‌سیلین")
        signIn()
        waitForText("نام شما")
        compose.onNodeWithText("نام شما").performTextInput("مریم")
        click("ادامه")
        // A set lastBackupAt shows the upload after naming has finished, which is why the server
        // check below can run right away.
        waitFor { account?.lastBackupAt != null }
        assertTrue(account!!.ready)
        assertEquals(phone, account!!.phone)
        assertEquals("مریم", repo.current.settings.name)
        assertTrue(StandIn.backup(account!!.token)!!.contains("آموکسی‌سیلین"))
    }

    @Test fun invalidNumberAndWrongCodeShowTheirMessages() {
        launch()
        click("ورود با شماره موبایل")
        // The step's parts stand in a column, not on top of each other.
        val title = compose.onNodeWithText("ذخیره ایمن اطلاعات داروها").fetchSemanticsNode().boundsInRoot
        // The number field's top must lie at or below the title's bottom, which fails if the two
        // overlap.
        assertTrue(compose.onNodeWithText("شماره موبایل").fetchSemanticsNode().boundsInRoot.top >= title.bottom)
        // Five digits is too short a number, so the request must be refused with the sample-number
        // message.
        compose.onNodeWithText("شماره موبایل").performTextInput("۰۹۱۲۳")
        click("دریافت کد تأیید")
        compose.onNodeWithText("شماره موبایل را درست وارد کنید؛ مثلاً ۰۹۱۲۳۴۵۶۷۸۹").assertExists()
        val code = requestCode()
        // The last digit d becomes (d + 1) % 10, so 4 turns into 5 and 9 into 0, and the code
        // always differs; it is typed in Latin digits, unlike signIn.
        compose.onNodeWithText("کد تأیید").performTextInput(code.dropLast(1) + (code.last() - '0' + 1) % 10)
        waitForText("کد واردشده درست نیست.")
        assertNull(account)
    }

    @Test fun serverBackupIsRestoredOnAPhoneWithoutMedicines() {
        seedServer("وارفارین")
        launch()
        signIn()
        waitFor { account?.ready == true }
        assertEquals(listOf("وارفارین"), names())
        assertEquals("سارا", repo.current.settings.name)
    }

    /**
     * The server holds one medicine and the phone another, so signing in must ask which to keep,
     * with the account not ready until a choice is made; returns the server's backup after the
     * choice.
     */
    private fun conflictChoosing(choice: String): String {
        seedServer("وارفارین")
        launch("متفورمین")
        signIn()
        waitForText("روی حساب شما پشتیبانی وجود دارد")
        assertFalse(account!!.ready)
        click(choice)
        waitFor { account?.lastBackupAt != null }
        assertTrue(account!!.ready)
        return StandIn.backup(account!!.token)!!
    }

    @Test fun conflictKeepsTheBackupWhenChosen() {
        conflictChoosing("اطلاعات پشتیبانی")
        assertEquals(listOf("وارفارین"), names())
    }

    @Test fun conflictKeepsThisPhonesDataWhenChosen() {
        val backup = conflictChoosing("داده این گوشی")
        assertEquals(listOf("متفورمین"), names())
        // Keeping this phone's data must overwrite the server copy, so the old medicine is gone
        // from it.
        assertTrue(backup.contains("متفورمین") && !backup.contains("وارفارین"))
    }

    @Test fun settingsBacksUpAndRestores() {
        val token = StandIn.token(phone)
        launch("متفورمین", account = Account(phone, token, ready = true))
        click("پشتیبان‌گیری")
        waitFor { account?.lastBackupAt != null }
        assertTrue(StandIn.backup(token)!!.contains("متفورمین"))
        // Deleting the only medicine locally leaves the restore as the only way it can come back.
        runBlocking { repo.deleteMedicine(repo.current.medicines.single().id) }
        click("بازیابی")
        clickInDialog("بازیابی")
        waitFor { names() == listOf("متفورمین") }
        // The settings record that a restore has happened.
        assertTrue(repo.current.settings.restored)
    }

    @Test fun logOutKeepsTheData() {
        launch("متفورمین", account = Account(phone, StandIn.token(phone), ready = true))
        click("خروج")
        clickInDialog("خروج")
        // Log out clears the account but, as the next lines check, the medicines stay and the
        // sign-in button returns.
        waitFor { account == null }
        compose.onNodeWithText("ورود با شماره موبایل").assertExists()
        assertEquals(listOf("متفورمین"), names())
    }

    @Test fun deleteAccountRemovesItFromTheServer() {
        val token = StandIn.token(phone)
        launch(account = Account(phone, token, ready = true))
        click("حذف حساب")
        clickInDialog("حذف همیشگی")
        waitFor { account == null }
        waitForText("حساب حذف شد.")
        // After deletion the server refuses the old token with the error code "unauthorized".
        assertEquals("unauthorized", assertThrows(ApiException::class.java) { StandIn.backup(token) }.code)
    }
}
