package com.telvovel.ezmail.core

/**
 * How often EzMail checks for new mail. A shorter interval means newer mail sooner but more
 * background work; [OFF] checks only when the app is opened.
 *
 * The UI renders [label] and [SyncSchedule] reads [minutes]. Default is [M15]; an unknown stored
 * value resolves to it via [ofMinutes].
 */
enum class SyncInterval(val minutes: Int, val label: String) {
    /** Check only when EzMail is opened — no background polling at all. */
    OFF(0, "Only when I open EzMail"),

    /**
     * M5 and M10 fall under the 15-minute WorkManager floor, so SyncSchedule.plan turns them into
     * chained one-shots.
     */
    M5(5, "Every 5 minutes"),
    M10(10, "Every 10 minutes"),

    /** The default. */
    M15(15, "Every 15 minutes"),

    /**
     * These go periodic; the flex window is a third of the interval, so 10 minutes here and 20 for
     * M60.
     */
    M30(30, "Every 30 minutes"),
    M60(60, "Every 60 minutes"),
    ;

    companion object {
        /** The default and the fallback for an unknown stored value (= [M15]). */
        val DEFAULT: SyncInterval = M15

        /** The interval whose [minutes] is [m], or [DEFAULT] when unknown. */
        fun ofMinutes(m: Int): SyncInterval = entries.firstOrNull { it.minutes == m } ?: DEFAULT
    }
}
