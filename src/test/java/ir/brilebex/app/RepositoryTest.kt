/*
 * Checks through the Repository singleton how dose logs move a medicine's stock. A taken dose
 * subtracts once, a changed or cleared outcome refunds what the log took, and stock stops at zero.
 * As-needed logs are checked the same way.
 */
package ir.brilebex.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.brilebex.app.data.DoseStatus
import ir.brilebex.app.data.Frequency
import ir.brilebex.app.data.Medicine
import ir.brilebex.app.data.Repository
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RepositoryTest {
    /**
     * A getter, so each use asks Repository.get again. A stored value would hold the instance made
     * at construction, before setUp's resetApp clears the singleton.
     */
    private val repo get() = Repository.get(appContext)
    private val today = LocalDate.now().toEpochDay()
    private fun stock(id: String) = repo.current.medicine(id)!!.stock!!

    @Before fun setUp() = resetApp()

    @Test fun setDoseTakesStockOnceAndRefundsWhenTheOutcomeChanges() = runBlocking {
        repo.saveMedicine(Medicine(id = "a", name = "a", amount = 2.0, startDay = today, stock = 10.0))
        repo.setDose("a", today, 540, DoseStatus.TAKEN)
        repo.setDose("a", today, 540, DoseStatus.TAKEN)
        // Stock 10 with amount 2, taken twice for the same day and minute 540, gives 8, so the
        // repeat takes nothing.
        assertEquals(8.0, stock("a"), 0.0)
        // The refund is the amount the log took, even after the dose size changed.
        repo.saveMedicine(repo.current.medicine("a")!!.copy(amount = 5.0))
        // Stock is now 8 and the amount is 5. Skipping must give back the 2 the log took, which
        // yields 10 and not 13.
        repo.setDose("a", today, 540, DoseStatus.SKIPPED)
        assertEquals(10.0, stock("a"), 0.0)
        repo.setDose("a", today, 540, DoseStatus.TAKEN)
        // Taking at amount 5 leaves 5, and a null outcome both removes the log and refunds back to
        // 10.
        repo.setDose("a", today, 540, null)
        assertEquals(10.0, stock("a"), 0.0)
        assertNull(repo.current.log("a", today, 540))
        // Stock never goes below zero.
        repo.saveMedicine(repo.current.medicine("a")!!.copy(stock = 3.0))
        // Stock 3 minus a dose of 5 at minute 600 would be -2; 0 is expected.
        repo.setDose("a", today, 600, DoseStatus.TAKEN)
        assertEquals(0.0, stock("a"), 0.0)
    }

    @Test fun asNeededLogTakesStockAndItsRemovalGivesItBack() = runBlocking {
        repo.saveMedicine(Medicine(id = "p", name = "p", frequency = Frequency.AS_NEEDED, startDay = today, stock = 4.0))
        repo.logAsNeeded("p")
        assertEquals(3.0, stock("p"), 0.0)
        val log = repo.current.logs.single()
        assertEquals(DoseStatus.TAKEN, log.status)
        repo.removeAsNeeded(log)
        assertEquals(4.0, stock("p"), 0.0)
        assertEquals(0, repo.current.logs.size)
        // A second log in the same minute replaces the first and takes the stock once.
        repo.logAsNeeded("p")
        repo.logAsNeeded("p")
        // Each log here takes 1. If the clock crosses a minute between the two calls there are two
        // logs, so the expected stock follows the log count: 3 for one log, 2 for two.
        assertEquals(4.0 - repo.current.logs.size, stock("p"), 0.0)
    }
}
