/*
 * Shared setup for the Robolectric tests. testApp prepares a fresh app, and waitFor advances the
 * main looper until a condition holds. MailServer wraps a GreenMail IMAP and SMTP pair on loopback
 * and builds matching AccountConfigs. store saves an account as the editor would. Tests call
 * testApp before building view models or launching activities, so the keystore provider and the
 * test WorkManager are already in place.
 */
package com.telvovel.ezmail

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.icegreen.greenmail.store.MailFolder
import com.icegreen.greenmail.user.GreenMailUser
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import com.telvovel.ezmail.core.AccountConfig
import com.telvovel.ezmail.core.Presets
import com.telvovel.ezmail.core.Security
import com.telvovel.ezmail.core.ServerConfig
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import java.time.Duration
import java.util.Date
import java.util.Properties

/** The app as the tests start it: keystore stand-in and WorkManager's test instance in place. */
fun testApp(): EzMailApp {
    // This must come before the app touches stored credentials, because the credential store needs
    // an "AndroidKeyStore" provider.
    AndroidKeyStoreStandIn.install()
    val app = ApplicationProvider.getApplicationContext<EzMailApp>()
    // The default view-model factory keeps the first Application it saw; Robolectric makes a new
    // one for every test, so the cached factory is dropped.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    // SynchronousExecutor runs enqueued work on the calling thread, so scheduled sync finishes
    // inside the call.
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    return app
}

/** Runs the main looper (and its clock, a step at a time) until [done] holds. */
fun waitFor(what: String = "condition", timeoutMs: Long = 15_000, done: () -> Boolean) {
    // The deadline is wall-clock time, while each pass also moves the looper's fake clock forward
    // 10 ms so delayed posts can fire.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return
        // When time runs out, check throws IllegalStateException naming [what].
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

/** GreenMail SMTP + IMAP on 127.0.0.1 with dynamic ports. */
class MailServer : AutoCloseable {
    /**
     * Port 0 with dynamicPort lets each server pick a free port, which account reads back from gm.
     */
    val gm = GreenMail(
        arrayOf(
            ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort(),
            ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort(),
        )
    ).apply { start() }
    private val hosts get() = gm.managers.imapHostManager

    /**
     * The login name is the email address itself, and each listed folder is created up front so
     * moves have a target.
     */
    fun user(email: String, password: String = "secret", folders: List<String> = listOf("Sent", "Trash", "Archive")): GreenMailUser =
        gm.setUser(email, email, password).also { u -> folders.forEach { hosts.createMailbox(u, it) } }

    fun folder(u: GreenMailUser, name: String = "INBOX"): MailFolder =
        if (name == "INBOX") hosts.getInbox(u) else hosts.getFolder(u, name)

    /**
     * Messages flagged deleted but not yet expunged are left out of the list.
     */
    fun subjects(u: GreenMailUser, name: String = "INBOX"): List<String> =
        folder(u, name).nonDeletedMessages.map { it.mimeMessage.subject }

    /** Puts a message straight into [to]'s folder with the given received date. */
    fun put(
        to: GreenMailUser, subject: String, text: String = "Body of $subject", from: String = "alice@example.com",
        date: Date = Date(), folder: String = "INBOX", build: MimeMessage.() -> Unit = { setText(text) },
    ): Long {
        // build runs after the From, To, Subject and date headers are set, so it can replace the
        // body. saveChanges then updates headers to match the content.
        val m = MimeMessage(Session.getInstance(Properties())).apply {
            setFrom(InternetAddress(from))
            setRecipient(Message.RecipientType.TO, InternetAddress(to.email))
            this.subject = subject
            sentDate = date
            build()
            saveChanges()
        }
        // Returns the value appendMessage gives for the new message. The date argument becomes the
        // received date.
        return folder(to, folder).appendMessage(m, jakarta.mail.Flags(), date)
    }

    /** An app account for [email] on this server, plain connections on loopback. */
    fun account(id: String, email: String, label: String = id) = AccountConfig(
        id = id, label = label, displayName = label, email = email, username = email,
        imap = ServerConfig("127.0.0.1", gm.imap.port, Security.NONE),
        smtp = ServerConfig("127.0.0.1", gm.smtp.port, Security.NONE),
        color = Presets.PALETTE[0],
    )

    override fun close() = gm.stop()
}

/** Stores [a] the way a saved editor does: password through the credential store, then the account. */
fun EzMailApp.store(a: AccountConfig, password: String = "secret"): AccountConfig {
    // The password goes in before the account, so anything that reacts to the new account can
    // already read it.
    graph.creds.put(a.id, password)
    graph.accounts.upsert(a)
    return a
}
