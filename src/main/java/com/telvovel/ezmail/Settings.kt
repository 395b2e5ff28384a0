/*
 * Reads and writes plain settings straight through SharedPreferences on every access, with no
 * caching. Writes use apply, so they are queued asynchronously rather than committed before
 * returning.
 */
package com.telvovel.ezmail

import android.content.SharedPreferences
import com.telvovel.ezmail.core.SyncInterval

/** Non-secret app settings. */
class Settings(private val prefs: SharedPreferences) {
    /**
     * A missing key falls back to the default interval's minutes.
     */
    var interval: SyncInterval
        get() = SyncInterval.ofMinutes(prefs.getInt("interval", SyncInterval.DEFAULT.minutes))
        set(v) = prefs.edit().putInt("interval", v.minutes).apply()

    var lastAccountId: String?
        get() = prefs.getString("last_account", null)
        set(v) = prefs.edit().putString("last_account", v).apply()

    /**
     * Zero means no check has been recorded yet.
     */
    var lastCheckMs: Long
        get() = prefs.getLong("last_check", 0L)
        set(v) = prefs.edit().putLong("last_check", v).apply()

    /** Whether the user has already been asked about notifications. */
    var askedNotifications: Boolean
        get() = prefs.getBoolean("asked_notif", false)
        set(v) = prefs.edit().putBoolean("asked_notif", v).apply()
}
