package com.telvovel.ezmail.core

import java.util.Date
import java.util.concurrent.TimeUnit

/** Client-side mail retention window. `null` == keep everything. */
enum class KeepMail(val days: Int?, val label: String) {
    TWO_WEEKS(14, "Last 2 weeks"),
    MONTH(30, "Last month"),
    THREE_MONTHS(90, "Last 3 months"),
    YEAR(365, "Last year"),
    ALL(null, "All");

    /** Oldest keep cutoff in millis, relative to [nowMs], or null when [days] is null (keep all). */
    fun sinceMs(nowMs: Long): Long? = days?.let { nowMs - TimeUnit.DAYS.toMillis(it.toLong()) }

    /** Oldest keep cutoff as a Date. */
    fun sinceDate(nowMs: Long): Date? = sinceMs(nowMs)?.let { Date(it) }

    /** Whether a message dated [dateMs] is kept. */
    fun keeps(dateMs: Long, nowMs: Long): Boolean {
        val since = sinceMs(nowMs) ?: return true
        return dateMs >= since
    }

    companion object {
        val DEFAULT = MONTH

        fun ofName(name: String?): KeepMail =
            entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: DEFAULT
    }
}
