/*
 * Robolectric tests of checking mail, loading older mail and searching, all driven through
 * MailViewModel against live local mail servers. The check extension starts a check of all
 * accounts and waits until the view model stops syncing. subjects reads the listed subjects in
 * display order. Each test makes its own servers, so one account's server can be stopped while
 * another keeps running.
 */
package com.telvovel.ezmail

import android.Manifest
import android.app.NotificationManager
import com.telvovel.ezmail.ui.MailViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.concurrent.TimeUnit

/** Checking mail and searching through the mailbox's calls, against GreenMail. */
@RunWith(RobolectricTestRunner::class)
class CheckMailTest {
    private val app = testApp()

    /**
     * syncing can turn false before the list shows new mail, so callers that need a particular
     * message still wait for it.
     */
    private fun MailViewModel.check() { checkAll(); waitFor("check") { !syncing.value } }
    private fun MailViewModel.subjects() = messages.value.map { it.subject }

    @Test fun checkAllSyncsTheOpenAccountAndNotifiesTheOthers() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Each account gets its own server, so Bob's can be stopped on its own later in the test.
        val annServer = MailServer()
        MailServer().use { bobServer ->
            val ann = annServer.user("ann@example.com")
            val bob = bobServer.user("bob@example.com")
            annServer.put(ann, "Old news")
            app.store(annServer.account("ann", "ann@example.com", "Ann"))
            app.store(bobServer.account("bob", "bob@example.com", "Bob"))
            val vm = MailViewModel(app)
            vm.check()
            assertEquals(listOf("Old news"), vm.subjects())
            // The first check maps each folder to a role: INBOX, Sent, Trash and Archive get
            // INBOX, SENT, TRASH and ARCHIVE.
            assertEquals(
                mapOf("INBOX" to "INBOX", "Sent" to "SENT", "Trash" to "TRASH", "Archive" to "ARCHIVE"),
                vm.folders.value.associate { it.fullName to it.role },
            )

            annServer.put(ann, "For Ann")
            bobServer.put(bob, "For Bob", from = "Carol <carol@example.com>")
            vm.check()
            waitFor("new mail listed") { "For Ann" in vm.subjects() }
            val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            // Only Bob's message is notified; Ann's account is the open one, and her new mail is
            // listed instead.
            assertEquals(1, posted.size)
            assertEquals(app.graph.notifier.channelId("bob"), posted[0].channelId)
            assertEquals("Carol", shadowOf(posted[0]).contentTitle)
            assertEquals("For Bob", shadowOf(posted[0]).contentText)

            bobServer.close()
            annServer.put(ann, "While Bob is down")
            vm.check()
            // With Bob's server stopped, the banner names the failing account. Ann's check goes on
            // regardless.
            assertTrue(vm.banner.value!!.startsWith("Bob: "))
            waitFor("ann still syncs") { "While Bob is down" in vm.subjects() }
        }
        // Closed here because the use block above covers only Bob's server.
        annServer.close()
    }

    @Test fun loadOlderBringsInMailBeyondTheWindowUntilTheStart() = MailServer().use { server ->
        val ann = server.user("ann@example.com")
        // 90 days back is outside the starting window, so the first check lists only the two
        // recent messages.
        val old = Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(90))
        listOf("Ancient 1", "Ancient 2").forEach { server.put(ann, it, date = old) }
        listOf("Recent 1", "Recent 2").forEach { server.put(ann, it) }
        app.store(server.account("ann", "ann@example.com"))
        val vm = MailViewModel(app)
        vm.check()
        assertEquals(setOf("Recent 1", "Recent 2"), vm.subjects().toSet())
        assertFalse(vm.reachedStart.value)

        vm.loadOlder()
        waitFor("older mail") { !vm.loadingOlder.value && vm.messages.value.size == 4 }
        // Newest first: "Recent 2" was put after "Recent 1". The two older messages follow them.
        assertEquals(listOf("Recent 2", "Recent 1"), vm.subjects().take(2))
        // Nothing older is left on the server after this load, so the start is reached.
        assertTrue(vm.reachedStart.value)
    }

    @Test fun searchLocallyThenOnTheServer() = MailServer().use { server ->
        val ann = server.user("ann@example.com")
        server.put(ann, "Lunch on Friday", from = "Carol <carol@example.com>")
        server.put(ann, "Minutes", text = "the secret word is marmalade")
        app.store(server.account("ann", "ann@example.com"))
        val vm = MailViewModel(app)
        vm.check()

        vm.runSearch("lunch")
        waitFor("subject hit") { vm.searchResults.value?.map { it.subject } == listOf("Lunch on Friday") }
        // A blank query clears the search, so the results go back to null rather than an empty
        // list.
        vm.runSearch(" ")
        assertNull(vm.searchResults.value)
        // The sender's display name matches as well as the subject.
        vm.runSearch("carol")
        waitFor("sender hit") { vm.searchResults.value?.map { it.subject } == listOf("Lunch on Friday") }

        vm.runSearch("marmalade")
        // A word that appears only in a body finds nothing locally, giving an empty list, and the
        // server has not been asked yet.
        waitFor("no local hit") { vm.searchResults.value == emptyList<Any>() }
        assertFalse(vm.searchedOnServer.value)
        vm.searchOnServer()
        waitFor("server hit") { vm.searchedOnServer.value }
        // The server search reaches body text and finds "Minutes".
        assertEquals(listOf("Minutes"), vm.searchResults.value!!.map { it.subject })
    }
}
