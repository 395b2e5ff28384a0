/*
 * Robolectric tests of background mail work. They cover the interval and keep-mail choices made
 * through MailViewModel, the WorkManager unique work those choices leave queued, and SyncWorker
 * run directly with chosen input data. Each test instance gets its own app and mail server, and
 * the server is closed after every test. pending reads the work queued under a unique name and
 * drops finished entries. runWorker builds a SyncWorker with TestListenableWorkerBuilder and calls
 * doWork without going through WorkManager's scheduling, so the test can compare the returned
 * Result directly.
 */
package com.telvovel.ezmail

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.telvovel.ezmail.core.KeepMail
import com.telvovel.ezmail.core.Security
import com.telvovel.ezmail.core.ServerConfig
import com.telvovel.ezmail.core.SyncInterval
import com.telvovel.ezmail.sync.SyncScheduler
import com.telvovel.ezmail.sync.SyncWorker
import com.telvovel.ezmail.ui.MailViewModel
import com.telvovel.ezmail.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date
import java.util.concurrent.TimeUnit

/** Settings, WorkManager scheduling and the background check. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a new app and server from these
     * two fields.
     */
    private val app = testApp()
    private val server = MailServer()

    @After fun stop() = server.close()

    /**
     * Cancelled or completed requests stay listed under the same unique name. Filtering them out
     * means replaced or cancelled work does not count as still queued.
     */
    private fun pending(name: String) =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().filterNot { it.state.isFinished }

    /**
     * runBlocking lets the test thread call doWork and get its Result before it moves on.
     */
    private fun runWorker(input: Data) = runBlocking {
        TestListenableWorkerBuilder<SyncWorker>(app).setInputData(input).build().doWork()
    }

    @Test fun intervalChoiceSchedulesWorkAndSurvivesARestart() {
        val vm = MailViewModel(app)
        vm.setInterval(SyncInterval.M30)
        // Choosing 30 minutes gives one periodic request that repeats every 30 minutes with a
        // 10-minute flex window, so it may run in the last 10 minutes of each period.
        val periodic = pending(SyncScheduler.PERIODIC).single().periodicityInfo!!
        assertEquals(TimeUnit.MINUTES.toMillis(30), periodic.repeatIntervalMillis)
        assertEquals(TimeUnit.MINUTES.toMillis(10), periodic.flexIntervalMillis)

        // Five minutes is below WorkManager's 15-minute periodic minimum. The test expects exactly
        // one CHAIN request in its place and the periodic work cancelled.
        vm.setInterval(SyncInterval.M5)
        assertEquals(1, pending(SyncScheduler.CHAIN).size)
        assertTrue(pending(SyncScheduler.PERIODIC).isEmpty())

        vm.setInterval(SyncInterval.OFF)
        assertTrue(pending(SyncScheduler.CHAIN).isEmpty() && pending(SyncScheduler.PERIODIC).isEmpty())
        // A new Settings built on the same "settings" preferences proves the choice was written to
        // storage, which is the part that survives a restart.
        assertEquals(SyncInterval.OFF, Settings(app.getSharedPreferences("settings", Context.MODE_PRIVATE)).interval)
    }

    @Test fun wideningKeepMailBackfillsAndNarrowingPullsNothing() {
        val ann = server.user("ann@example.com")
        server.put(ann, "Recent")
        server.put(ann, "Two months old", date = Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(60)))
        app.store(server.account("ann", "ann@example.com"))
        val vm = MailViewModel(app)
        vm.checkAll()
        // Only "Recent" is listed, so the 60-day-old message lies outside the starting keep-mail
        // window.
        waitFor("check") { !vm.syncing.value && vm.messages.value.isNotEmpty() }
        assertEquals(listOf("Recent"), vm.messages.value.map { it.subject })

        // Three months covers the 60-day message, so widening fetches it without a new check.
        vm.setKeepMail("ann", KeepMail.THREE_MONTHS)
        waitFor("backfill") { vm.messages.value.size == 2 }

        server.put(ann, "Newer")
        vm.setKeepMail("ann", KeepMail.TWO_WEEKS)
        assertEquals(KeepMail.TWO_WEEKS, app.graph.accounts.get("ann")!!.keepMail)
        // Runs the main looper and sleeps in 10 ms steps, about half a second in all. Any sync
        // wrongly started by narrowing would have time to list "Newer", so its absence below means
        // something.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
        assertFalse(vm.messages.value.any { it.subject == "Newer" })

        // Widening while the server can't be reached says so.
        val closed = ServerConfig("127.0.0.1", 1, Security.NONE)
        // Both IMAP and SMTP point at the closed port, so every server call for this account
        // fails.
        app.store(server.account("gone", "gone@example.com").copy(imap = closed, smtp = closed))
        vm.setKeepMail("gone", KeepMail.YEAR)
        waitFor("error") { vm.banner.value == "Can't reach the mail server. Check your connection." }
    }

    @Test fun workerNotifiesEachAccountReArmsTheChainAndTheTapOpensThatAccount() {
        // Notifications need this runtime permission on newer Android versions, and without it
        // nothing would be posted to check.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val ann = server.user("ann@example.com")
        val bob = server.user("bob@example.com")
        app.store(server.account("ann", "ann@example.com", "Ann"))
        app.store(server.account("bob", "bob@example.com", "Bob"))
        // A five-minute interval is served by the chained request, so a worker run with KEY_CHAIN
        // is expected to queue the next link.
        app.graph.settings.interval = SyncInterval.M5
        val chain = workDataOf(SyncWorker.KEY_CHAIN to true)
        // The first run finds empty mailboxes. It must still succeed and leave exactly one chain
        // request queued.
        assertEquals(Result.success(), runWorker(chain))
        assertEquals(1, pending(SyncScheduler.CHAIN).size)

        server.put(ann, "For Ann", from = "Carol <carol@example.com>")
        server.put(bob, "For Bob", from = "Dan <dan@example.com>")
        assertEquals(Result.success(), runWorker(chain))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .associateBy { it.channelId }
        val annNote = posted.getValue(app.graph.notifier.channelId("ann"))
        val bobNote = posted.getValue(app.graph.notifier.channelId("bob"))
        // Exactly two notifications also shows that the first run, on empty mailboxes, posted
        // none.
        assertEquals(2, posted.size)
        assertEquals("Carol" to "For Ann", shadowOf(annNote).contentTitle to shadowOf(annNote).contentText)
        assertEquals("Dan" to "For Bob", shadowOf(bobNote).contentTitle to shadowOf(bobNote).contentText)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val vm = ViewModelProvider(activity.get())[MailViewModel::class.java]
        // Ann is the account shown on a plain launch.
        assertEquals("ann", vm.currentId.value)
        // Delivering the intent saved in Bob's notification acts like a tap. The same view model
        // then switches to Bob.
        activity.newIntent(shadowOf(bobNote.contentIntent).savedIntent)
        assertEquals("bob", vm.currentId.value)
    }

    @Test fun outboxOnlyRunRetriesWhileTheServerIsDownThenSends() {
        val bob = server.user("bob@example.com")
        server.user("ann@example.com")
        val ann = app.store(server.account("ann", "ann@example.com", "Ann"))
        // Only SMTP points at the dead port, so Ann's account can still be read but cannot send.
        app.graph.accounts.upsert(ann.copy(smtp = ann.smtp.copy(port = 1)))
        val vm = MailViewModel(app)
        vm.composeNew()
        vm.updateCompose { it.copy(to = "bob@example.com", subject = "Queued") }
        vm.send()
        waitFor("queued") { vm.compose.value == null && vm.outboxCount.value == 1 }
        // A queued message schedules the OUTBOX unique work, so it is sent later without the app
        // open.
        assertEquals(1, pending(SyncScheduler.OUTBOX).size)

        val outboxOnly = workDataOf(SyncWorker.KEY_OUTBOX_ONLY to true)
        // While SMTP is unreachable the worker asks WorkManager to retry instead of reporting
        // success or failure.
        assertEquals(Result.retry(), runWorker(outboxOnly))
        app.graph.accounts.upsert(ann)
        assertEquals(Result.success(), runWorker(outboxOnly))
        assertEquals(listOf("Queued"), server.subjects(bob))
        // The view model's outbox count updates asynchronously after the worker sends, hence the
        // wait.
        waitFor("outbox empty") { vm.outboxCount.value == 0 }
    }
}
