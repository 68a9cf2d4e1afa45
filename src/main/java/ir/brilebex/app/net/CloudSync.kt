package ir.brilebex.app.net

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import ir.brilebex.app.data.Repository
import java.util.concurrent.TimeUnit

object CloudSync {
    private const val WORK = "cloud-sync"
    private const val DEBOUNCE_SECONDS = 5L
    /**
     * This is 12 hours in milliseconds (43,200,000), compared against currentTimeMillis
     * differences.
     */
    private const val SAFETY_INTERVAL = 12L * 60 * 60 * 1000

    // Queue a debounced, network-gated upload.
    fun schedule(context: Context) {
        val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setInitialDelay(DEBOUNCE_SECONDS, TimeUnit.SECONDS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // REPLACE drops any pending run and restarts the 5-second delay, so a burst of edits ends
        // in one upload.
        WorkManager.getInstance(context).enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, request)
    }

    // Upload now and record the server's backup time on the account.
    suspend fun upload(repo: Repository): Long {
        val token = repo.current.account?.token ?: throw ApiException("unauthorized")
        val json = repo.exportJson()
        val at = Api.putBackup(token, json)
        // If the account was cleared meanwhile, the ?.copy leaves it null.
        repo.update { it.copy(account = it.account?.copy(lastBackupAt = at)) }
        return at
    }

    // Download + replace local data. Returns false if no backup exists on the server.
    suspend fun restore(repo: Repository): Boolean {
        val token = repo.current.account?.token ?: throw ApiException("unauthorized")
        // A null backup returns false before local data is touched.
        val backup = Api.getBackup(token) ?: return false
        return repo.importJson(backup.data)
    }

    // Call on app open: drop an account that isn't ready, else queue a sync
    // if it's been a while since the last backup.
    suspend fun onAppOpen(context: Context, repo: Repository) {
        val account = repo.current.account ?: return
        if (!account.ready) { repo.setAccount(null); return }
        val now = System.currentTimeMillis()
        // A null lastBackupAt counts as 0, so an account never backed up always queues a sync.
        val last = account.lastBackupAt ?: 0L
        if (now - last >= SAFETY_INTERVAL) schedule(context)
    }
}
