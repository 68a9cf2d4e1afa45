package ir.brilebex.app.net

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import ir.brilebex.app.data.Repository

/** The background upload that CloudSync.schedule queues. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        CloudSync.upload(Repository.get(applicationContext))
        Result.success()
    } catch (e: ApiException) {
        // Api reports connect and read failures as "network": tried again with the backoff.
        if (e.code == "network") Result.retry() else Result.failure()
    }
}
