package ir.brilebex.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import ir.brilebex.app.data.Repository
import java.io.File

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** A fresh start: no data file, no Repository singleton left from an earlier test, a test WorkManager. */
fun resetApp() {
    File(appContext.filesDir, "brilebex.json").delete()
    File(appContext.filesDir, "brilebex.corrupt.json").delete()
    Repository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    WorkManagerTestInitHelper.initializeTestWorkManager(
        appContext,
        Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )
}
