/*
 * Robolectric tests that drive MailViewModel's account editor against a MailServer on the loopback
 * address. The first test takes a new account through empty fields, a refused login and an
 * accepted one. It then checks that the password comes back through creds but never appears as
 * plain text in the credentials preferences, and that server mail reaches the inbox. The second
 * test saves, edits and removes an account, checking the kept password, the notification
 * permission flag, and the cleanup of credentials, database file and notification channel. Checks
 * that follow saves and removals go through waitFor, as their effects are not in place when the
 * call returns.
 */
package com.telvovel.ezmail

import android.app.NotificationManager
import android.content.Context
import com.telvovel.ezmail.core.MailError
import com.telvovel.ezmail.core.Providers
import com.telvovel.ezmail.core.Security
import com.telvovel.ezmail.core.ServerConfig
import com.telvovel.ezmail.ui.MailViewModel
import com.telvovel.ezmail.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Adding, editing and removing an account through the editor's own calls, against GreenMail. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * One application for the whole class; each test builds its own view model on it.
     */
    private val app = testApp()

    /** Points the editor at the loopback server, as a person would under Advanced. */
    private fun MailViewModel.fillIn(server: MailServer, email: String, password: String) = updateEditor {
        // Only the password, the email and the two server configs change; the label and any chosen
        // provider stay as they were.
        it.copy(
            password = password,
            account = it.account.copy(
                email = email,
                imap = ServerConfig("127.0.0.1", server.gm.imap.port, Security.NONE),
                smtp = ServerConfig("127.0.0.1", server.gm.smtp.port, Security.NONE),
            ),
        )
    }

    @Test fun addAccountTestsTheLoginAndStoresThePasswordSealed() = MailServer().use { server ->
        val ann = server.user("ann@example.com", password = "right-pass")
        server.put(ann, "Hello from the server")
        val vm = MailViewModel(app)
        // With no accounts stored, the view model opens straight on the editor.
        assertEquals(Screen.ACCOUNT_EDITOR, vm.screen.value)

        // Choosing a provider preset fills in both server configs from that preset.
        vm.chooseProvider("gmail")
        assertEquals(Providers.GMAIL.imap, vm.editor.value!!.account.imap)
        assertEquals(Providers.GMAIL.smtp, vm.editor.value!!.account.smtp)

        vm.saveEditor()
        // Checked with contains, since the error can carry more than this sentence.
        assertTrue(vm.editor.value!!.error!!.contains("Enter the full email address."))
        vm.fillIn(server, "ann@example.com", "")
        vm.saveEditor()
        // With the address filled in, the empty password is the next check, and its message is
        // matched exactly.
        assertEquals("Enter the password.", vm.editor.value!!.error)

        vm.fillIn(server, "ann@example.com", "wrong-pass")
        vm.saveEditor()
        // The login is tried in the background, so the test waits for an error to appear.
        waitFor("login refused") { vm.editor.value!!.error != null }
        // The refused login reports the Auth message followed by the preset's setup note, because
        // the preset chosen earlier is still remembered after fillIn replaced its servers.
        assertEquals(MailError.Auth(null).message + "\n" + Providers.GMAIL.setupNote, vm.editor.value!!.error)
        // A failed login stores no account.
        assertTrue(app.graph.accounts.accounts.value.isEmpty())

        vm.fillIn(server, "ann@example.com", "right-pass")
        vm.saveEditor()
        waitFor("account saved") { vm.accounts.value.isNotEmpty() }
        val id = vm.accounts.value.single().id
        // The new account becomes current and the screen moves to the mailbox.
        assertEquals(id, vm.currentId.value)
        assertEquals(Screen.MAILBOX, vm.screen.value)
        // The password reads back through creds, yet no stored preference value contains it in
        // plain text.
        assertEquals("right-pass", app.graph.creds.get(id))
        val stored = app.getSharedPreferences("credentials", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(stored.contains("right-pass"))
        waitFor("inbox from the server") { vm.messages.value.any { it.subject == "Hello from the server" } }
    }

    @Test fun editKeepsTheStoredPasswordAndRemoveCleansUp() = MailServer().use { server ->
        server.user("ann@example.com")
        val vm = MailViewModel(app)
        vm.fillIn(server, "ann@example.com", "secret")
        vm.saveEditor()
        waitFor("account saved") { vm.accounts.value.isNotEmpty() }
        val id = vm.accounts.value.single().id
        val nm = app.getSystemService(NotificationManager::class.java)
        // Saving an account creates its own notification channel.
        assertNotNull(nm.getNotificationChannel(app.graph.notifier.channelId(id)))
        // The first account raises the permission request; notificationAsked records that it was
        // asked.
        assertTrue(vm.needNotificationPermission.value)
        vm.notificationAsked()

        vm.editAccount(id)
        // Only the label changes, and the editor's password is never set, so the stored one has to
        // survive the save.
        vm.updateEditor { it.copy(account = it.account.copy(label = "Work")) }
        vm.saveEditor()
        waitFor("edit saved") { vm.accounts.value.single().label == "Work" }
        assertEquals("secret", app.graph.creds.get(id))
        // Saving again does not ask for notification permission a second time.
        assertFalse("asked only once", vm.needNotificationPermission.value)

        vm.removeAccount(id)
        waitFor("account removed") { vm.accounts.value.isEmpty() }
        // Removing the account clears its password, its database file mail_$id.db and its
        // notification channel.
        assertNull(app.graph.creds.get(id))
        assertFalse(app.getDatabasePath("mail_$id.db").exists())
        assertNull(nm.getNotificationChannel(app.graph.notifier.channelId(id)))
        // With no accounts left, the editor opens for a new account rather than for the removed
        // one.
        assertEquals(Screen.ACCOUNT_EDITOR, vm.screen.value)
        assertNull(vm.editor.value!!.existingId)
    }
}
