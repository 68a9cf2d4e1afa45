@file:JvmName("DosesKt")

package ir.brilebex.app.data

import java.time.LocalDate
import java.time.ZoneId

/** Stable identity of one planned dose slot. */
fun doseKey(medId: String, day: Long, minute: Int) = "$medId@$day@$minute"

/** Epoch millis for a (day, minute) slot in the given zone, the device zone by default. */
fun dueAt(day: Long, minute: Int, zone: ZoneId = ZoneId.systemDefault()): Long =
    LocalDate.ofEpochDay(day)
        .atStartOfDay(zone)
        .plusMinutes(minute.toLong())
        .toInstant()
        .toEpochMilli()
