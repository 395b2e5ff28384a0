/*
 * Robolectric tests of the selection bar's bulk actions, with results checked on the mail server's
 * folders. mailbox seeds four messages m1 to m4 into Ann's Inbox and waits until the view model
 * lists all of them. select rebuilds the selection the way a user would. undoWindowPasses moves
 * the main looper clock forward six seconds, so delayed actions that are still undoable reach the
 * server without real waiting. flagged reads flags straight from the server folder, so assertions
 * see what the server stored and not the app's local state.
 */
package com.telvovel.ezmail

import android.os.Looper
import com.icegreen.greenmail.user.GreenMailUser
import com.telvovel.ezmail.ui.MailViewModel
import jakarta.mail.Flags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Bulk actions from the selection bar, against GreenMail. */
@RunWith(RobolectricTestRunner::class)
class BulkTest {
    private val app = testApp()
    private val server = MailServer()

    @After fun stop() = server.close()

    /**
     * The default folders give the tests a Trash, an Archive and a Work folder to act on. The last
     * test passes a list without Archive.
     */
    private fun mailbox(folders: List<String> = listOf("Sent", "Trash", "Archive", "Work")): Pair<GreenMailUser, MailViewModel> {
        val ann = server.user("ann@example.com", folders = folders)
        listOf("m1", "m2", "m3", "m4").forEach { server.put(ann, it) }
        app.store(server.account("ann", "ann@example.com"))
        val vm = MailViewModel(app)
        vm.checkAll()
        // Waits for both the end of the sync and all four messages, since the list can lag behind
        // the syncing flag.
        waitFor("check") { !vm.syncing.value && vm.messages.value.size == 4 }
        return ann to vm
    }

    private fun MailViewModel.select(vararg subjects: String) {
        // Clears first so a selection left from an earlier step does not leak into this one. The
        // first subject is long-pressed, as a user starts a selection, and the rest are toggled;
        // first throws if a subject is not listed.
        clearSelection()
        subjects.forEachIndexed { i, s ->
            val m = messages.value.first { it.subject == s }
            if (i == 0) longPress(m) else toggleSelect(m)
        }
    }

    /**
     * idleFor advances Robolectric's main looper clock and runs everything posted as due within
     * those 6 seconds, so no real time passes.
     */
    private fun undoWindowPasses() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))

    /**
     * Skips messages the server has marked deleted and sorts the subjects, so the comparison does
     * not depend on order.
     */
    private fun flagged(u: GreenMailUser, flag: Flags.Flag) =
        server.folder(u).nonDeletedMessages.filter { it.isSet(flag) }.map { it.mimeMessage.subject }.sorted()

    @Test fun deleteWithUndoSwipeAndPermanentDeleteInTrash() {
        val (ann, vm) = mailbox()
        vm.select("m1", "m2", "m3")
        vm.requestDeleteSelected()
        assertEquals("3 messages moved to Trash", vm.undo.value!!.message)
        // The three are hidden in the app at once, before anything changes on the server.
        assertEquals(3, vm.hidden.value.size)
        vm.undoLast()
        assertTrue(vm.hidden.value.isEmpty())
        // After the undo and a full window, all four are still in the Inbox on the server, so undo
        // cancelled the move entirely.
        undoWindowPasses()
        assertEquals(4, server.subjects(ann).size)

        vm.select("m1", "m2", "m3")
        vm.requestDeleteSelected()
        undoWindowPasses()
        waitFor("in Trash") { server.subjects(ann, "Trash").sorted() == listOf("m1", "m2", "m3") }

        vm.swipeDelete(vm.messages.value.single { it.subject == "m4" })
        assertEquals("Message moved to Trash", vm.undo.value!!.message)
        undoWindowPasses()
        // A swipe goes through the same delayed move, so m4 reaches Trash only after the window
        // passes.
        waitFor("swiped to Trash") { server.subjects(ann).isEmpty() && "m4" in server.subjects(ann, "Trash") }

        vm.selectFolder("Trash")
        waitFor("Trash listed") { !vm.syncing.value && vm.messages.value.size == 4 }
        vm.select("m1", "m2")
        vm.requestDeleteSelected()
        // Deleting inside Trash asks for confirmation of a permanent delete and hides nothing
        // until confirmed.
        assertEquals(2, vm.confirmPermanentCount.value)
        assertTrue(vm.hidden.value.isEmpty())
        vm.confirmPermanentDelete()
        assertEquals("2 messages deleted forever", vm.undo.value!!.message)
        undoWindowPasses()
        // Only the two confirmed messages leave Trash; m3 and m4 stay.
        waitFor("gone for good") { server.subjects(ann, "Trash").sorted() == listOf("m3", "m4") }
        assertTrue(server.subjects(ann).isEmpty())
    }

    @Test fun flagsArchiveAndMoveWithUndo() {
        val (ann, vm) = mailbox()
        vm.select("m1", "m2")
        vm.markSelected(true)
        waitFor("read on the server") { flagged(ann, Flags.Flag.SEEN) == listOf("m1", "m2") }
        vm.markSelected(false)
        waitFor("unread on the server") { flagged(ann, Flags.Flag.SEEN).isEmpty() }
        vm.starSelected(true)
        waitFor("starred on the server") { flagged(ann, Flags.Flag.FLAGGED) == listOf("m1", "m2") }
        vm.starSelected(false)
        waitFor("unstarred on the server") { flagged(ann, Flags.Flag.FLAGGED).isEmpty() }

        vm.archiveSelected()
        // Archiving waits until the undo offer appears; by then the server already holds the
        // messages in Archive.
        waitFor("archived") { vm.undo.value != null }
        assertEquals(listOf("m1", "m2"), server.subjects(ann, "Archive").sorted())
        assertEquals("2 messages archived", vm.undo.value!!.message)

        vm.select("m3")
        vm.moveSelected("Work")
        waitFor("moved") { vm.undo.value?.message == "Message moved to Work" }
        assertEquals(listOf("m3"), server.subjects(ann, "Work"))
        vm.undoLast()
        // Undoing a move that already reached the server moves m3 back from Work to the Inbox.
        waitFor("moved back") { server.subjects(ann, "Work").isEmpty() && "m3" in server.subjects(ann) }
    }

    @Test fun searchHitsLoseJustTheMovedAndDeletedOnes() {
        val (ann, vm) = mailbox()
        vm.runSearch("m")
        waitFor("hits") { vm.searchResults.value?.size == 4 }
        vm.select("m1", "m2")
        vm.moveSelected("Work")
        waitFor("moved") { vm.undo.value != null }
        assertEquals(listOf("m1", "m2"), server.subjects(ann, "Work").sorted())
        // Moved messages drop out of the search hits while the other hits stay.
        assertEquals(listOf("m3", "m4"), vm.searchResults.value!!.map { it.subject }.sorted())

        vm.select("m3")
        vm.requestDeleteSelected()
        undoWindowPasses()
        waitFor("in Trash") { server.subjects(ann, "Trash") == listOf("m3") && vm.hidden.value.isEmpty() }
        // visibleMessages leaves out m3, which has left the Inbox, so only m4 remains.
        assertEquals(listOf("m4"), vm.visibleMessages(vm.searchResults.value!!).map { it.subject })

        vm.openMessage(vm.searchResults.value!!.single())
        vm.moveOpen("Work")
        waitFor("moved from the reader") { vm.banner.value == "Moved" }
        // Moving the open message from the reader empties the hits to an empty list, not null, so
        // the search stays active.
        assertEquals(emptyList<Any>(), vm.searchResults.value)
    }

    @Test fun archiveWithoutAnArchiveFolderOpensThePicker() {
        val (_, vm) = mailbox(folders = listOf("Sent", "Trash"))
        vm.select("m1")
        vm.archiveSelected()
        // With no Archive folder, archiving opens a picker instead of moving anything. INBOX, the
        // folder being viewed, is not among the targets.
        assertEquals("No Archive folder. Choose one", vm.movePicker.value!!.title)
        assertEquals(listOf("Sent", "Trash"), vm.movePicker.value!!.targets.map { it.fullName }.sorted())
        // No undo offer shows that nothing was moved.
        assertNull(vm.undo.value)
    }
}
