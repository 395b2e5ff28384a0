/*
 * Runs the reader against a GreenMail server. The HTML test checks sanitising, inline cid images,
 * the "Load images" switch and saving an attachment to a file URI. The plain test covers
 * mark-unread, delete with undo, delete to Trash and move to Archive. openSubject is the shared
 * step: sync, wait for the subject to list, open it, then wait until the body is loaded and the
 * message is marked seen. Server state is read straight from GreenMail's folders.
 */
package com.telvovel.ezmail

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.telvovel.ezmail.core.HtmlSafety
import com.telvovel.ezmail.ui.MailViewModel
import com.telvovel.ezmail.ui.MainActivity
import jakarta.activation.DataHandler
import jakarta.mail.Flags
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The reader and its actions, against GreenMail. */
@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = testApp()
    private val pixel = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
    /**
     * The test compares 3000 patterned bytes with the saved file byte for byte.
     */
    private val pdf = ByteArray(3000) { (it % 251).toByte() }

    /**
     * The wait needs the body to be loaded and the seen flag set, so later steps act on a fully
     * opened message.
     */
    private fun MailViewModel.openSubject(subject: String) {
        checkAll(); waitFor("check") { !syncing.value && messages.value.any { it.subject == subject } }
        openMessage(messages.value.first { it.subject == subject })
        waitFor("body") { openMessage.value.let { it?.subject == subject && it.bodyLoaded && it.seen } }
    }

    /**
     * This is a depth-first search of the view tree that returns the first WebView found, or null.
     */
    private fun View.webView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

    @Test fun htmlMailIsMadeSafeAndItsAttachmentSaved() = MailServer().use { server ->
        val ann = server.user("ann@example.com")
        server.put(ann, "Newsletter") {
            setContent(MimeMultipart("mixed").apply {
                addBodyPart(MimeBodyPart().apply {
                    setContent(
                        """<p>Hello <b>Ann</b></p><script>alert(1)</script>
                           <img src="https://tracker.example/p.gif" width="1" height="1">
                           <img src="https://images.example/photo.jpg" alt="photo"><img src="cid:logo@x">""",
                        "text/html; charset=utf-8",
                    )
                })
                // The Content-ID matches the cid:logo@x reference in the HTML, so this part should
                // be inlined as a data URI.
                addBodyPart(MimeBodyPart().apply { dataHandler = DataHandler(ByteArrayDataSource(pixel, "image/png")); setContentID("<logo@x>") })
                addBodyPart(MimeBodyPart().apply { dataHandler = DataHandler(ByteArrayDataSource(pdf, "application/pdf")); fileName = "report.pdf" })
            })
        }
        app.store(server.account("ann", "ann@example.com"))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var vm: MailViewModel
            lateinit var root: View
            // The view model comes from the activity's provider, so the test drives the same
            // instance the screen shows.
            scenario.onActivity { vm = ViewModelProvider(it)[MailViewModel::class.java]; root = it.window.decorView }
            vm.openSubject("Newsletter")
            waitFor("read on the server") { server.folder(ann).messages.single().isSet(Flags.Flag.SEEN) }
            waitFor("inline image stored") { vm.openAttachments.value.any { it.dataUri != null } }
            rule.waitForIdle()
            // Robolectric's shadow records the last HTML handed to the WebView, which is the
            // sanitised page.
            val page = shadowOf(root.webView()!!).lastLoadDataWithBaseURL.data
            assertTrue(page.contains("<b>Ann</b>"))
            assertFalse(page.contains("<script"))
            assertFalse(page.contains("images.example"))
            assertFalse(page.contains("tracker.example"))
            // The cid image is inlined from the stored attachment, while both remote images stay
            // blocked until images are allowed.
            assertTrue(page.contains("src=\"data:image/png;base64,"))

            rule.onNodeWithText("Load images", substring = true).performClick()
            rule.waitForIdle()
            // After "Load images" the page is reloaded with the remote photo's URL in place.
            assertTrue(shadowOf(root.webView()!!).lastLoadDataWithBaseURL.data.contains("https://images.example/photo.jpg"))

            val target = File(app.cacheDir, "picked.pdf")
            vm.saveAttachment(vm.openAttachments.value.single { it.fileName == "report.pdf" }, Uri.fromFile(target))
            waitFor("saved") { vm.banner.value == "Saved report.pdf" }
            assertArrayEquals(pdf, target.readBytes())
            // Said over the open message, and dismissed there.
            rule.onNodeWithText("Saved report.pdf").assertIsDisplayed()
            rule.onNodeWithContentDescription("Dismiss").performClick()
            assertNull(vm.banner.value)
            // Dismissing the banner leaves the open message in place.
            assertNotNull(vm.open.value)
        }
        // This makes the body end in Unit, because use returns its lambda's value and JUnit needs
        // a void test method.
        Unit
    }

    @Test fun plainMailMarkUnreadDeleteWithUndoAndMove() = MailServer().use { server ->
        val ann = server.user("ann@example.com")
        listOf("First", "Second", "Third").forEach { server.put(ann, it, text = "Plain text of $it") }
        app.store(server.account("ann", "ann@example.com"))
        assertEquals("Hi\nthere", HtmlSafety.toPlainText("<p>Hi<br>there</p>"))
        val vm = MailViewModel(app)

        vm.openSubject("First")
        assertEquals("Plain text of First", vm.openMessage.value!!.textBody!!.trim())
        // Marking unread closes the reader and clears SEEN on the server copy.
        vm.markUnread()
        waitFor("closed") { vm.open.value == null }
        assertFalse(server.folder(ann).messages.first { it.mimeMessage.subject == "First" }.isSet(Flags.Flag.SEEN))

        vm.openSubject("Second")
        vm.deleteOpen()
        assertNull(vm.open.value)
        // Undo right after the delete brings the message back in the view model.
        vm.undoLast()
        assertTrue(vm.hidden.value.isEmpty())
        // This advances the main looper clock six seconds, so a delayed delete would already have
        // run. Second must still be in INBOX.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue("Second" in server.subjects(ann))

        vm.openSubject("Second")
        vm.deleteOpen()
        // Without undo, the same wait lets the delete reach the server, and the message lands in
        // Trash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitFor("in Trash") { "Second" in server.subjects(ann, "Trash") }
        assertFalse("Second" in server.subjects(ann))

        vm.openSubject("Third")
        vm.moveOpen("Archive")
        waitFor("in Archive") { "Third" in server.subjects(ann, "Archive") }
        assertFalse("Third" in server.subjects(ann))
    }
}
