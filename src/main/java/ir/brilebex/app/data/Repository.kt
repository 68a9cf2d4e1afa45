package ir.brilebex.app.data

import android.content.Context
import android.util.Log
import ir.brilebex.app.net.CloudSync
import ir.brilebex.app.reminder.Notifications
import ir.brilebex.app.reminder.ReminderScheduler
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The one source of truth. [AppData] lives in memory for instant reads and the
 * UI, and in a single JSON file on disk for durability. All
 * mutations funnel through [update] so writes stay serialised and the alarm
 * schedule is always recalculated to match the new state.
 */
class Repository private constructor(private val context: Context) {

    private val file = File(context.filesDir, "brilebex.json")
    private val mutex = Mutex()

    private val _data = MutableStateFlow(load())
    val data: StateFlow<AppData> = _data.asStateFlow()

    val current: AppData get() = _data.value

    private fun load(): AppData = try {
        if (file.exists()) json.decodeFromString(file.readText()) else AppData()
    } catch (e: Exception) {
        Log.e(TAG, "Could not read data, starting empty", e)
        // Keep the unreadable file around in case it is recoverable.
        runCatching { file.copyTo(File(context.filesDir, "brilebex.corrupt.json"), overwrite = true) }
        AppData()
    }

    private suspend fun save(data: AppData) = withContext(Dispatchers.IO) {
        val tmp = File(context.filesDir, "brilebex.json.tmp")
        tmp.writeText(json.encodeToString(data))
        // The full JSON is written to a temp file first, so a failed write never leaves a
        // half-written main file. If the rename fails, the old file is removed and the rename
        // retried.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }

    /** Apply a change atomically, persist it and re-schedule reminders. */
    suspend fun update(block: (AppData) -> AppData): AppData {
        val previous: AppData
        // The state read, the change and the write all happen under the mutex, so concurrent
        // updates cannot lose each other's changes.
        val next = mutex.withLock {
            previous = _data.value
            val updated = block(previous)
            // Unchanged data is not written to disk, but reminders are still rescheduled below.
            if (updated != previous) {
                _data.value = updated
                save(updated)
            }
            updated
        }
        // Runs outside the lock so scheduling work does not hold up other updates.
        ReminderScheduler.schedule(context, next)
        // Keep the cloud copy current once the account is ready.
        if (next.account?.ready == true && backupChanged(previous, next)) CloudSync.schedule(context)
        return next
    }

    // ---------------------------------------------------------------
    // Medicines
    // ---------------------------------------------------------------

    /** Add or update a medicine; editing a course keeps all taken-dose history. */
    suspend fun saveMedicine(med: Medicine) = update { d ->
        val exists = d.medicines.any { it.id == med.id }
        val meds = if (exists) d.medicines.map { if (it.id == med.id) med else it }
        else d.medicines + med
        // A snooze for a dose that no longer exists should be dropped too.
        val snoozes = d.snoozes.filterNot { it.medId == med.id && med.times.none { t -> t == it.minute } }
        d.copy(medicines = meds, snoozes = snoozes)
    }

    /** Deleting a medicine removes its logs and snoozes as well. */
    suspend fun deleteMedicine(id: String) = update { d ->
        d.copy(
            medicines = d.medicines.filterNot { it.id == id },
            logs = d.logs.filterNot { it.medId == id },
            snoozes = d.snoozes.filterNot { it.medId == id }
        )
    }

    suspend fun setPaused(id: String, paused: Boolean) = update { d ->
        d.copy(medicines = d.medicines.map { if (it.id == id) it.copy(paused = paused) else it })
    }

    // ---------------------------------------------------------------
    // Doses
    // ---------------------------------------------------------------

    /**
     * Record the outcome of one scheduled dose. Changing an outcome corrects
     * the stock: switching away from TAKEN refunds the tablets it had removed.
     */
    suspend fun setDose(medId: String, day: Long, minute: Int, status: DoseStatus?): AppData {
        // Refunding the previous TAKEN log and then deducting again means re-marking a slot TAKEN
        // leaves the stock unchanged instead of subtracting twice.
        val result = update { d ->
            val med = d.medicine(medId) ?: return@update d
            val old = d.log(medId, day, minute)
            var stock = med.stock
            if (stock != null) {
                // Refunds the amount stored in the log, not the medicine's current amount, so
                // editing the dose size later does not skew the stock.
                if (old?.status == DoseStatus.TAKEN) stock += old.amount
                // Stock never goes below zero; with 1.0 left and an amount of 2.0 it becomes 0.0.
                if (status == DoseStatus.TAKEN) stock = (stock - med.amount).coerceAtLeast(0.0)
            }
            val logs = d.logs.filterNot { it.medId == medId && it.day == day && it.minute == minute }
            // A null status clears the slot: the old log is removed and none is added.
            val newLogs = if (status == null) logs
            else logs + DoseLog(medId, day, minute, status, System.currentTimeMillis(), med.amount)
            d.copy(
                medicines = d.medicines.map { if (it.id == medId) it.copy(stock = stock) else it },
                logs = trim(newLogs),
                snoozes = d.snoozes.filterNot { it.medId == medId && it.day == day && it.minute == minute }
            )
        }
        // A decision has been made, so the alerts for this slot can go.
        Notifications.cancelDose(context, doseKey(medId, day, minute))
        if (status == DoseStatus.TAKEN) result.medicine(medId)?.let { Notifications.refillIfLow(context, it) }
        return result
    }

    /** Quick-log one dose of an as-needed medicine and reduce its stock. */
    suspend fun logAsNeeded(medId: String) {
        // Day and minute come from one captured instant so they stay consistent; 14:30 gives
        // minute 870.
        val now = LocalDateTime.now()
        val result = update { d ->
            val med = d.medicine(medId) ?: return@update d
            val minute = now.hour * 60 + now.minute
            val day = now.toLocalDate().toEpochDay()
            // A log in the same minute is replaced, so the stock it took is given back first.
            val refund = d.log(medId, day, minute)?.takeIf { it.status == DoseStatus.TAKEN }?.amount ?: 0.0
            val logs = d.logs.filterNot { it.medId == medId && it.day == day && it.minute == minute } +
                DoseLog(medId, day, minute, DoseStatus.TAKEN, System.currentTimeMillis(), med.amount)
            d.copy(
                medicines = d.medicines.map {
                    if (it.id == medId && it.stock != null)
                        it.copy(stock = (it.stock!! + refund - it.amount).coerceAtLeast(0.0)) else it
                },
                logs = trim(logs)
            )
        }
        result.medicine(medId)?.let { Notifications.refillIfLow(context, it) }
    }

    /** Undo an as-needed dose and give the tablets back. */
    suspend fun removeAsNeeded(log: DoseLog) = update { d ->
        d.copy(
            logs = d.logs.filterNot { it == log },
            medicines = d.medicines.map {
                if (it.id == log.medId && it.stock != null) it.copy(stock = it.stock!! + log.amount) else it
            }
        )
    }

    // ---------------------------------------------------------------
    // Snooze
    // ---------------------------------------------------------------

    suspend fun snooze(medId: String, day: Long, minute: Int, minutes: Int) {
        update { d ->
            d.copy(
                snoozes = d.snoozes.filterNot { it.medId == medId && it.day == day && it.minute == minute } +
                    Snooze(medId, day, minute, System.currentTimeMillis() + minutes * 60_000L)
            )
        }
        // Clear the notification shown for this dose.
        Notifications.cancelDose(context, doseKey(medId, day, minute))
    }

    // ---------------------------------------------------------------
    // Stock and vitals
    // ---------------------------------------------------------------

    suspend fun addStock(medId: String, units: Double) = update { d ->
        d.copy(medicines = d.medicines.map {
            // A medicine without tracked stock starts counting from zero here.
            if (it.id == medId) it.copy(stock = (it.stock ?: 0.0) + units) else it
        })
    }

    suspend fun addVital(v: Vital) = update { d ->
        d.copy(vitals = (d.vitals + v).sortedByDescending { it.at }.take(2000))
    }

    suspend fun deleteVital(id: String) = update { d ->
        d.copy(vitals = d.vitals.filterNot { it.id == id })
    }

    suspend fun updateSettings(block: (Settings) -> Settings) = update { d ->
        d.copy(settings = block(d.settings))
    }

    suspend fun setFollowUpMinutes(minutes: Int) = updateSettings { it.copy(followUpMinutes = minutes) }

    suspend fun setSnoozeMinutes(minutes: Int) = updateSettings { it.copy(snoozeMinutes = minutes) }

    suspend fun setAccount(account: Account?) = update { d -> d.copy(account = account) }

    // ---------------------------------------------------------------
    // Backup / restore
    // ---------------------------------------------------------------

    /** Serialise the export payload (typically written to a user-chosen file). */
    fun exportJson(): String {
        val d = current
        return json.encodeToString(
            BackupPayload(
                exportedAt = System.currentTimeMillis(),
                medicines = d.medicines,
                logs = d.logs,
                vitals = d.vitals,
                settings = d.settings
            )
        )
    }

    /** Replace everything with a backup. Returns false if the file is not one. */
    suspend fun importJson(text: String): Boolean {
        val payload = try {
            json.decodeFromString<BackupPayload>(text)
        } catch (e: Exception) {
            Log.w(TAG, "Invalid backup", e)
            return false
        }
        // The account is not in the backup and is kept; snoozes refer to the old data and are
        // dropped.
        update { d ->
            d.copy(
                medicines = payload.medicines,
                logs = payload.logs,
                snoozes = emptyList(),
                vitals = payload.vitals,
                settings = payload.settings.copy(restored = true)
            )
        }
        Notifications.cancelAllDoses(context)
        return true
    }

    /** Whether the parts of [AppData] that belong in a cloud backup differ. */
    private fun backupChanged(a: AppData, b: AppData): Boolean = a.medicines != b.medicines ||
        a.logs != b.logs || a.vitals != b.vitals || a.settings != b.settings

    /** Drops logs older than 400 days. */
    private fun trim(logs: List<DoseLog>): List<DoseLog> {
        // Logs exactly 400 days back are kept, since the comparison is inclusive.
        val cutoff = LocalDate.now().minusDays(400).toEpochDay()
        return logs.filter { it.day >= cutoff }
    }

    companion object {
        private const val TAG = "Repository"

        /**
         * Unknown keys are ignored and invalid values fall back to defaults, so files with extra
         * or odd fields still load. Defaults are always written out.
         */
        val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            coerceInputValues = true
        }

        @Volatile private var instance: Repository? = null

        fun get(context: Context): Repository = instance ?: synchronized(this) {
            // Holds the application context so the singleton does not keep an Activity alive.
            instance ?: Repository(context.applicationContext).also { instance = it }
        }

        /**
         * The first 12 characters of a random UUID string: 8 hex digits, a hyphen and 3 more hex
         * digits.
         */
        fun newId(): String = UUID.randomUUID().toString().take(12)
    }
}
