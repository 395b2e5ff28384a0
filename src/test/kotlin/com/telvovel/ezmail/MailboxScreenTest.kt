/*
 * Seeds an account's Room cache directly and checks what MainActivity shows: list order, the
 * unread marker, switching folders, and opening and closing the reader. Both server configs point
 * at a closed loopback port, so only cached rows reach the screen.
 */
package com.telvovel.ezmail

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.telvovel.ezmail.core.AccountConfig
import com.telvovel.ezmail.core.Presets
import com.telvovel.ezmail.core.Security
import com.telvovel.ezmail.core.ServerConfig
import com.telvovel.ezmail.data.FolderEntity
import com.telvovel.ezmail.data.MessageEntity
import com.telvovel.ezmail.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The mailbox on screen from the account's cache, no mail server needed. */
@RunWith(RobolectricTestRunner::class)
class MailboxScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * dateMs is ageHours before now, so the ages 30, 5 and 1 give the expected order. The subject
     * also appears in the snippet and body, so each text can be looked for on screen.
     */
    private fun row(folder: String, uid: Long, subject: String, ageHours: Long, seen: Boolean) = MessageEntity(
        folder = folder, uid = uid, messageId = "<$uid@x>", fromAddr = "Alice <alice@example.com>",
        toAddr = "ann@example.com", ccAddr = "", subject = subject,
        dateMs = System.currentTimeMillis() - ageHours * 3_600_000, seen = seen, flagged = false, answered = false,
        hasAttachments = false, snippet = "About $subject", textBody = "Full text of $subject", bodyLoaded = true,
    )

    /** Room answers on its own threads, so the screen is given time to show [text]. */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun listsFoldersAndOpensTheReader() {
        val app = testApp()
        // Nothing listens on port 1, so every server call fails and the screen shows the cache.
        val closed = ServerConfig("127.0.0.1", 1, Security.NONE)
        // The account is stored before the activity launches, so the app finds it on start.
        app.store(AccountConfig("a1", "Ann", "Ann", "ann@example.com", "ann@example.com", closed, closed, Presets.PALETTE[1]))
        // The repository for "a1" comes from the app graph after store, so the rows go into the
        // same database the screen reads.
        val dao = app.graph.repos["a1"].db.dao()
        runBlocking {
            dao.upsertFolder(FolderEntity("INBOX", "Inbox", "INBOX", 1, 3, 7, 3))
            dao.upsertFolder(FolderEntity("Work", "Work", "OTHER", 0, 1, 7, 1))
            // Rows go in as uids 1, 3, 2 with dates that don't follow uid order, so the list order
            // checked below comes from the dates and not from the order of insertion.
            dao.insertIgnore(listOf(row("INBOX", 1, "Oldest", 30, true), row("INBOX", 3, "Newest", 1, false),
                row("INBOX", 2, "Middle", 5, true), row("Work", 1, "Quarterly plan", 2, true)))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Oldest")
            // Screen tops ascending for Newest, Middle, Oldest means the newest row is drawn
            // highest.
            val tops = listOf("Newest", "Middle", "Oldest").map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
            assertTrue("newest first: $tops", tops == tops.sorted())
            // The "●" marker appears only on the unseen row: Newest has seen = false and Middle is
            // seen.
            rule.onNode(hasText("Newest") and hasText("●", substring = true)).assertIsDisplayed()
            rule.onNode(hasText("Middle") and hasText("●", substring = true)).assertDoesNotExist()

            rule.onNodeWithText("Inbox").performClick()
            // Choosing Work replaces the INBOX rows, so Newest must disappear once the Work
            // message shows.
            rule.onNodeWithText("Work").performClick()
            waitForText("Quarterly plan")
            rule.onNodeWithText("Newest").assertDoesNotExist()

            rule.onNodeWithText("Quarterly plan").performClick()
            waitForText("Full text of Quarterly plan")
            rule.onNodeWithContentDescription("Back").performClick()
            // After Back, the reader's body text is gone from the tree.
            rule.onNodeWithText("Full text of Quarterly plan").assertDoesNotExist()
        }
    }
}
