package com.telvovel.ezmail.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.telvovel.ezmail.R
import com.telvovel.ezmail.core.AccountConfig
import com.telvovel.ezmail.core.Address
import com.telvovel.ezmail.data.MessageEntity
import com.telvovel.ezmail.ui.MainActivity

/**
 * One notification channel per account (named/colored by the account) + a channel group per account.
 * Each new-mail batch becomes an InboxStyle notification with up to 5 lines, grouped per account.
 * Tapping opens the app on the originating account.
 */
class Notifier(private val context: Context) {
    private val nm = context.getSystemService(NotificationManager::class.java)

    /**
     * These prefixes must match the filters in syncChannels, or stale channels and groups won't be
     * removed.
     */
    fun channelId(accountId: String) = "acct_$accountId"
    fun groupId(accountId: String) = "grp_$accountId"

    private fun createChannel(a: AccountConfig) {
        // Channel group first so the channel can be assigned to it.
        nm.createNotificationChannelGroup(NotificationChannelGroup(groupId(a.id), "${a.label} · ${a.email}"))

        val ch = NotificationChannel(
            channelId(a.id),
            "New mail · ${a.label}",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "New mail for ${a.email}"
            group = groupId(a.id)
            enableLights(true)
            lightColor = a.color.toInt()
        }
        nm.createNotificationChannel(ch)
    }

    /** Delete channels for removed accounts + recreate/update existing. */
    fun syncChannels(accounts: List<AccountConfig>) {
        // Keyed by channel id so stale channels can be matched. Only ids with the acct_ prefix are
        // ever deleted.
        val ids = accounts.associateBy { channelId(it.id) }
        // Create/update current channels.
        accounts.forEach { createChannel(it) }
        // Delete channels for accounts that no longer exist.
        nm.notificationChannels
            .filter { it.id.startsWith("acct_") && it.id !in ids }
            .forEach { nm.deleteNotificationChannel(it.id) }
        // Delete channel groups for removed accounts.
        val liveGroups = accounts.map { groupId(it.id) }.toSet()
        nm.notificationChannelGroups
            .filter { it.id.startsWith("grp_") && it.id !in liveGroups }
            .forEach { nm.deleteNotificationChannelGroup(it.id) }
    }

    /**
     * Recreating an existing channel refreshes its name and description and keeps the user's
     * settings.
     */
    private fun ensureChannel(a: AccountConfig) { createChannel(a) }

    /** Whether we'd actually show anything (API33+ requires POST_NOTIFICATIONS granted). */
    fun canPost(): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    fun notifyNewMail(a: AccountConfig, newMail: List<MessageEntity>) {
        // This guards the maxBy below, which throws on an empty list. Without permission nothing
        // is built or posted.
        if (newMail.isEmpty() || !canPost()) return
        ensureChannel(a)

        // Tap → open the app on this account.
        val open = PendingIntent.getActivity(
            context, a.id.hashCode(),
            Intent(context, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_ACCOUNT, a.id)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val newest = newMail.maxBy { it.dateMs }
        val topSender = Address.decode(newest.fromAddr).firstOrNull()?.short() ?: "Someone"
        val title = if (newMail.size == 1) topSender else "${newMail.size} new messages"
        // The batch text uses the first three subjects in list order, while the inbox lines are
        // sorted newest first.
        val text = if (newMail.size == 1) newest.subject.ifBlank { "(no subject)" }
                   else newMail.take(3).joinToString(" · ") { it.subject.ifBlank { "(no subject)" } }

        // InboxStyle lines, newest first.
        val inbox = NotificationCompat.InboxStyle().setSummaryText("${a.label} · ${a.email}")
        // At most five lines show. A batch of 8 still reports 8 through the title and number.
        newMail.sortedByDescending { it.dateMs }.take(5).forEach {
            val who = Address.decode(it.fromAddr).firstOrNull()?.short() ?: ""
            inbox.addLine("$who  ${it.subject}")
        }

        val notif = NotificationCompat.Builder(context, channelId(a.id))
            .setSmallIcon(R.drawable.ic_stat_mail)
            .setColor(a.color.toInt())
            .setContentTitle(title)
            .setContentText(text)
            .setSubText(a.label)          // which account, at a glance
            .setStyle(inbox)
            .setGroup(groupId(a.id))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setNumber(newMail.size)
            .setCategory(NotificationCompat.CATEGORY_EMAIL)
            .build()

        // Posting errors are swallowed so a failed notification never reaches the caller.
        runCatching {
            NotificationManagerCompat.from(context).notify(notificationId(a.id), notif)
        }
    }

    /** Cancel the account's notification (e.g. on account delete). */
    fun cancel(accountId: String) {
        // This uses the same id as notifyNewMail, so it clears that account's single notification.
        nm.cancel(notificationId(accountId))
    }

    /**
     * Masking to 15 bits keeps the id in 1000..33767. Different accounts can collide and then
     * share one notification.
     */
    fun notificationId(accountId: String) = 1000 + (accountId.hashCode() and 0x7fff)
}
