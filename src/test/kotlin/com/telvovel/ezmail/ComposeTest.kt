/*
 * Robolectric tests of composing and sending mail through MailViewModel, checked against what the
 * local mail server receives. PickedFiles is a content provider that stands in for another app's
 * file picker: picked writes bytes to the cache directory and returns a content URI to them,
 * optionally with a reported size that differs from the real one. received waits until a subject
 * arrives in a user's folder and returns that message, and parts splits a multipart message into
 * its body parts. The fields create Ann and Bob on a fresh server for each test, and Ann's account
 * carries a signature.
 */
package com.telvovel.ezmail

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.telvovel.ezmail.core.ComposeMode
import com.telvovel.ezmail.ui.MailViewModel
import com.telvovel.ezmail.ui.MainActivity
import com.telvovel.ezmail.ui.Screen
import jakarta.activation.DataHandler
import jakarta.mail.Message
import jakarta.mail.Part
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Compose and send, against GreenMail. */
@RunWith(RobolectricTestRunner::class)
class ComposeTest {
    /** Files "picked" from another app: name and size come from [query], bytes from [openFile]. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                // The display name is the URI's last segment. The size comes from a "size" query
                // parameter when one is present, otherwise from the cached file's length, so a
                // test can report a size far larger than the bytes written.
                addRow(arrayOf(uri.lastPathSegment, uri.getQueryParameter("size")?.toLong() ?: file(uri).length()))
            }
        /**
         * Opens the cached file read-only, which is all that attaching a file needs.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "text/plain"
        override fun insert(uri: Uri, values: ContentValues?) = throw UnsupportedOperationException()
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = throw UnsupportedOperationException()
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = throw UnsupportedOperationException()
        /**
         * context is set once the provider is attached by setupContentProvider, which happens
         * before any URI is resolved.
         */
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
    }

    private val app = testApp()
    private val server = MailServer()
    private val ann = server.user("ann@example.com")
    private val bob = server.user("bob@example.com")
    /**
     * Ann's account is stored with a signature so the compose tests can check where it lands in
     * the body.
     */
    private val annAccount = app.store(server.account("ann", "ann@example.com", "Ann").copy(signature = "Ann, from the office"))

    init { Robolectric.setupContentProvider(PickedFiles::class.java, "picked") }

    @After fun stop() = server.close()

    private fun picked(name: String, bytes: ByteArray, reportedSize: Long? = null): Uri {
        File(app.cacheDir, name).writeBytes(bytes)
        return Uri.parse("content://picked/$name" + (reportedSize?.let { "?size=$it" } ?: ""))
    }

    /**
     * A closed compose sheet (compose set to null) marks the send as handed off, whether it went
     * out or was queued.
     */
    private fun MailViewModel.sendAndWait() { send(); waitFor("sent") { compose.value == null } }

    /**
     * Polls the server until the subject shows up in that user's folder, then returns the first
     * matching message that is not marked deleted.
     */
    private fun received(subject: String, folder: String = "INBOX", user: com.icegreen.greenmail.user.GreenMailUser = bob): MimeMessage {
        waitFor("$subject delivered") { subject in server.subjects(user, folder) }
        return server.folder(user, folder).nonDeletedMessages.first { it.mimeMessage.subject == subject }.mimeMessage
    }

    /**
     * Casts the content to MimeMultipart, so a single-part message would throw here.
     */
    private fun MimeMessage.parts() = (content as MimeMultipart).let { mp -> (0 until mp.count).map { mp.getBodyPart(it) } }

    @Test fun newMessageWithAPickedFileAndTheFromSwap() {
        app.store(server.account("bob", "bob@example.com", "Bob").copy(signature = "Bob at home"))
        val vm = MailViewModel(app)
        vm.composeNew()
        vm.pickFrom("bob")
        // A new message gets an empty body, the "-- " separator and the chosen account's
        // signature.
        assertEquals("\n\n-- \nBob at home", vm.compose.value!!.body)
        vm.pickFrom("ann")
        // Switching sender replaces the old signature instead of adding a second one.
        assertEquals("\n\n-- \nAnn, from the office", vm.compose.value!!.body)

        val notes = "meeting notes".toByteArray()
        vm.addAttachments(listOf(picked("notes.txt", notes)))
        assertEquals("notes.txt", vm.compose.value!!.attachments.single().name)
        assertEquals(notes.size.toLong(), vm.compose.value!!.attachments.single().size)
        // Text is put before the signature, as a user typing above it would.
        vm.updateCompose { it.copy(to = "bob@example.com", subject = "Plans", body = "See the notes." + it.body) }
        vm.sendAndWait()

        val parts = received("Plans").parts()
        // Received text has CRLF line endings, which are turned into LF before comparing.
        assertEquals("See the notes.\n\n-- \nAnn, from the office", (parts[0].content as String).replace("\r\n", "\n"))
        assertEquals("notes.txt", parts[1].fileName)
        assertArrayEquals(notes, parts[1].inputStream.readBytes())
        // A copy of the sent message also lands in Ann's Sent folder.
        received("Plans", "Sent", ann)
    }

    @Test fun mailtoLinkOpensComposeWithThatAddress() {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bob@example.com"))
            .setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            lateinit var vm: MailViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[MailViewModel::class.java] }
            assertEquals(Screen.COMPOSE, vm.screen.value)
            assertEquals("bob@example.com", vm.compose.value!!.to)
            // A rotation re-creates the activity with the same intent; the typed text stays.
            vm.updateCompose { it.copy(subject = "Lunch", body = "At noon?") }
            // The re-created activity gets the same mailto intent again. The typed subject and
            // body must survive, so the intent is not applied again over them.
            scenario.recreate()
            assertEquals("Lunch", vm.compose.value!!.subject)
            assertEquals("At noon?", vm.compose.value!!.body)
        }
    }

    @Test fun replyReplyAllAndForwardWithTheAttachments() {
        // 5000 bytes cycling through every byte value, so any change to the content would show up
        // in the byte-by-byte comparison.
        val report = ByteArray(5000) { it.toByte() }
        server.put(ann, "Budget", from = "Carol <carol@example.com>") {
            // The Reply-To differs from From, so the reply test can tell which one is used.
            replyTo = arrayOf(InternetAddress("dave@example.com"))
            setRecipients(Message.RecipientType.TO, "ann@example.com, erin@example.com")
            setRecipients(Message.RecipientType.CC, "frank@example.com")
            setContent(MimeMultipart("mixed").apply {
                addBodyPart(MimeBodyPart().apply { setText("Numbers attached.") })
                addBodyPart(MimeBodyPart().apply {
                    dataHandler = DataHandler(ByteArrayDataSource(report, "application/pdf")); fileName = "report.pdf"
                    disposition = Part.ATTACHMENT
                })
            })
        }
        val vm = MailViewModel(app)
        vm.checkAll(); waitFor("check") { !vm.syncing.value && vm.messages.value.isNotEmpty() }
        vm.openMessage(vm.messages.value.single())
        // Replies and forwards need the loaded body and the attachment list, so the test waits for
        // both.
        waitFor("body") { vm.openMessage.value?.bodyLoaded == true && vm.openAttachments.value.isNotEmpty() }

        vm.composeResponse(ComposeMode.REPLY)
        val reply = vm.compose.value!!
        // The reply goes to the Reply-To address, not to Carol, and the quoted body is prefixed
        // with "> ".
        assertEquals("dave@example.com", reply.to)
        assertEquals("Re: Budget", reply.subject)
        assertTrue(reply.body.contains("> Numbers attached."))

        vm.composeResponse(ComposeMode.REPLY_ALL)
        assertEquals("dave@example.com", vm.compose.value!!.to)
        // Reply-all keeps Dave in To and puts the other recipients in Cc, leaving out Ann's own
        // address.
        assertEquals("erin@example.com, frank@example.com", vm.compose.value!!.cc)

        vm.composeResponse(ComposeMode.FORWARD)
        // Forwarding copies the original attachments in the background; preparing stays true until
        // they are ready.
        waitFor("attachments staged") { !vm.compose.value!!.preparing }
        assertEquals(listOf("report.pdf"), vm.compose.value!!.attachments.map { it.name })
        vm.updateCompose { it.copy(to = "bob@example.com") }
        vm.sendAndWait()
        val forwarded = received("Fwd: Budget").parts()
        assertEquals("report.pdf", forwarded[1].fileName)
        assertArrayEquals(report, forwarded[1].inputStream.readBytes())
    }

    @Test fun offlineSendIsQueuedAndGoesOutWithTheNextCheck() {
        val vm = MailViewModel(app)
        // Nothing listens on port 1: the SMTP server is out of reach.
        app.graph.accounts.upsert(annAccount.copy(smtp = annAccount.smtp.copy(port = 1)))
        vm.composeNew()
        vm.updateCompose { it.copy(to = "bob@example.com", subject = "Queued") }
        vm.sendAndWait()
        waitFor("outbox count") { vm.outboxCount.value == 1 }
        // The banner names the account whose outbox holds the message.
        assertTrue(vm.banner.value!!.startsWith("No connection — queued in Ann's outbox."))

        app.graph.accounts.upsert(annAccount)
        vm.checkAll()
        // With SMTP reachable again, a normal check of all accounts also sends the queued message.
        waitFor("outbox sent") { !vm.syncing.value && vm.outboxCount.value == 0 }
        received("Queued")
    }

    @Test fun badAddressesNoRecipientAndOversizedAttachmentsSendNothing() {
        val vm = MailViewModel(app)
        vm.composeNew()
        vm.updateCompose { it.copy(to = "nobody@", subject = "Never") }
        vm.send()
        // An invalid address is named in the error and the draft stays open.
        assertEquals("Check these addresses: nobody@", vm.compose.value!!.error)
        vm.updateCompose { it.copy(to = " ") }
        vm.send()
        // A blank To field counts as having no recipients.
        assertEquals("Add at least one recipient.", vm.compose.value!!.error)
        vm.updateCompose { it.copy(to = "bob@example.com") }
        // The reported sizes are 13,000,000 and 13,300,000 bytes. Each is under 25 MB on its own,
        // but together they make 26,300,000, so the send is refused.
        vm.addAttachments(listOf(picked("a.bin", ByteArray(1), 13_000_000), picked("b.bin", ByteArray(1), 13_300_000)))
        vm.send()
        assertEquals("Attachments are over 25 MB; most mail servers will refuse that.", vm.compose.value!!.error)
        // None of the refused attempts reached the server.
        assertEquals(0, server.gm.receivedMessages.size)
    }
}
