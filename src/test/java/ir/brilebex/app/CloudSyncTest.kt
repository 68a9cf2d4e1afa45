/*
 * Checks cloud backup through WorkManager's unique work named "cloud-sync" against the server
 * process that StandIn starts. Each test stores an Account with a real token from StandIn, then
 * either saves data, runs SyncWorker directly, or opens MainActivity and watches whether the app
 * queues the sync or drops the account. `work` re-reads the unique work's infos on every access,
 * so waits see state changes as they happen.
 */
package ir.brilebex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import ir.brilebex.app.data.Account
import ir.brilebex.app.data.Repository
import ir.brilebex.app.net.SyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 10: changes with a ready account reach the stand-in through SyncWorker; the checks on app open. */
@RunWith(AndroidJUnit4::class)
class CloudSyncTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val repo get() = Repository.get(appContext)
    /**
     * A fresh random number for each test instance, so tests never share a server account.
     */
    private val phone = StandIn.newPhone()
    private val work get() = WorkManager.getInstance(appContext).getWorkInfosForUniqueWork("cloud-sync").get()

    @Before fun setUp() = resetApp()

    /**
     * Defaults to a ready account whose last backup is now, so opening the app should not, by
     * itself, count the backup as old.
     */
    private fun account(token: String, ready: Boolean = true, lastBackupAt: Long? = System.currentTimeMillis()) =
        runBlocking { repo.setAccount(Account(phone, token, ready, lastBackupAt)) }

    @Test fun savedMedicineQueuesTheSyncThatUploadsIt() {
        val token = StandIn.token(phone)
        account(token)
        // Storing the account alone queues nothing; the save on the next line is what queues the
        // sync.
        assertTrue(work.isEmpty())
        runBlocking { repo.saveMedicine(StandIn.medicine("متفورمین")) }
        val id = work.single().id
        // The test driver marks the queued work's delay and constraints as met, so it runs now
        // instead of waiting for them.
        WorkManagerTestInitHelper.getTestDriver(appContext)!!.run { setInitialDelayMet(id); setAllConstraintsMet(id) }
        compose.waitUntil(10_000) { work.single().state == WorkInfo.State.SUCCEEDED }
        assertTrue(StandIn.backup(token)!!.contains("متفورمین"))
        // lastBackupAt moves from its starting value to a positive time only once the upload has
        // succeeded.
        assertTrue(repo.current.account!!.lastBackupAt!! > 0)
    }

    @Test fun syncWithARefusedTokenFails() {
        account("not-a-token")
        // The worker is built and run in place, bypassing the queue, so the server's refusal of
        // the token shows directly as the worker's result.
        val result = runBlocking { TestListenableWorkerBuilder<SyncWorker>(appContext).build().doWork() }
        assertEquals(ListenableWorker.Result.failure(), result)
    }

    @Test fun appOpenQueuesASyncWhenTheLastBackupIsOld() {
        // A backup 13 hours old; the wait below passes only if the app counts that as old enough
        // to queue a sync on open.
        account(StandIn.token(phone), lastBackupAt = System.currentTimeMillis() - 13 * 3_600_000L)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { work.isNotEmpty() }
        }
    }

    @Test fun appOpenDropsAnUnreadyAccount() {
        account("token", ready = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            // An account that never became ready is removed when the app opens, and the check
            // after the activity closes shows no sync was queued for it.
            compose.waitUntil(10_000) { repo.current.account == null }
        }
        assertTrue(work.isEmpty())
    }
}
