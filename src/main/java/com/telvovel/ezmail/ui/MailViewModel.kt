/*
 * Holds the mail app's screen state as StateFlows and turns user actions into calls on per-account
 * repositories taken from graph.repos. The current account id and folder name drive derived flows
 * for folders, messages, the open message, its attachments and the outbox count, and flatMapLatest
 * switches each database query whenever its key changes. Deletes and bulk moves hide rows at once
 * through the hidden set, then commit after an undo delay or restore rows on failure. The fields
 * pending, pendingJob, awaitingUndo, lastMove and moveUndoJob carry that state between calls, and
 * each new delete or move first flushes the previous delete and ends any move-undo window. Search
 * results are a plain list rather than a database flow, so every mutation edits them by hand,
 * while the compose and account-editor forms live in compose and editor and late async work only
 * updates them while they are non-null.
 */
package com.telvovel.ezmail.ui

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovel.ezmail.Graph
import com.telvovel.ezmail.graph
import com.telvovel.ezmail.core.AccountConfig
import com.telvovel.ezmail.core.AccountValidation
import com.telvovel.ezmail.core.Address
import com.telvovel.ezmail.core.BulkMailActions
import com.telvovel.ezmail.core.ComposeMode
import com.telvovel.ezmail.core.ComposeRules
import com.telvovel.ezmail.core.Discovered
import com.telvovel.ezmail.core.FolderChoice
import com.telvovel.ezmail.core.FolderRole
import com.telvovel.ezmail.core.HtmlSafety
import com.telvovel.ezmail.core.KeepMail
import com.telvovel.ezmail.core.MailError
import com.telvovel.ezmail.core.MessageKey
import com.telvovel.ezmail.core.MimeParser
import com.telvovel.ezmail.core.OutgoingMail
import com.telvovel.ezmail.core.Presets
import com.telvovel.ezmail.core.Providers
import com.telvovel.ezmail.core.Security
import com.telvovel.ezmail.core.SelectionState
import com.telvovel.ezmail.core.ServerConfig
import com.telvovel.ezmail.core.SourceMessage
import com.telvovel.ezmail.core.SyncInterval
import com.telvovel.ezmail.core.SyncSchedule
import com.telvovel.ezmail.data.AttachmentEntity
import com.telvovel.ezmail.data.MessageEntity
import com.telvovel.ezmail.data.MoveOutcome
import com.telvovel.ezmail.data.SendResult
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

/**
 * Takes Graph from the Application once at construction, so every repository, settings,
 * credential, scheduler and notifier call below goes through that one shared object.
 */
class MailViewModel(app: Application) : AndroidViewModel(app) {
    internal val graph: Graph = app.graph

    val accounts = graph.accounts.accounts
    /**
     * Chosen once from the account list at construction: with no stored accounts the app starts in
     * the editor, otherwise in the mailbox.
     */
    val screen = MutableStateFlow(if (accounts.value.isEmpty()) Screen.ACCOUNT_EDITOR else Screen.MAILBOX)
    /**
     * Restores the last used account only if it is still in the list, else falls back to the first
     * account, or null when there are none. For example, lastAccountId "b" with accounts [a, c]
     * gives "a".
     */
    val currentId = MutableStateFlow(
        graph.settings.lastAccountId?.takeIf { id -> accounts.value.any { it.id == id } }
            ?: accounts.value.firstOrNull()?.id
    )
    /**
     * Full folder name used as the key for messagesFlow, syncing, search and paging; switchAccount
     * and removeAccount reset it to "INBOX".
     */
    val folder = MutableStateFlow("INBOX")
    /**
     * OpenRef pins its own account, folder and uid, so openMessage and openAttachments follow the
     * reader's account rather than currentId.
     */
    val open = MutableStateFlow<OpenRef?>(null)
    /**
     * Shared guard for checkAll and refreshCurrent, so a new check does not start while one is
     * marked running.
     */
    val syncing = MutableStateFlow(false)
    /**
     * Holds the latest text from say(); err() routes every failure message here.
     */
    val banner = MutableStateFlow<String?>(null)

    // Search.
    val search = MutableStateFlow("")
    /**
     * Null means no search is active; a list, even an empty one, replaces messages as the row
     * source for selection and delete requests.
     */
    val searchResults = MutableStateFlow<List<MessageEntity>?>(null)
    // HTML mail keeps images off until the person opts in; reset for each
    // opened message.
    val loadImages = MutableStateFlow(false)
    /**
     * Set only when loading the opened message fails, and cleared each time a message is opened.
     */
    val readerError = MutableStateFlow<String?>(null)

    val compose = MutableStateFlow<ComposeUi?>(null)
    /**
     * With no accounts, a blank editor is ready at start, matching the ACCOUNT_EDITOR screen
     * chosen above.
     */
    val editor = MutableStateFlow<EditorUi?>(if (accounts.value.isEmpty()) newEditor() else null)
    /**
     * UI mirror of the stored interval; setInterval writes both so they stay equal.
     */
    val interval = MutableStateFlow(graph.settings.interval)

    // Load-older paging: loading state plus "the whole mailbox is downloaded".
    val loadingOlder = MutableStateFlow(false)
    /**
     * Taken from loadOlder's result, and reset whenever the folder or account changes because it
     * describes only the shown folder.
     */
    val reachedStart = MutableStateFlow(false)
    /** Set once a server search has succeeded, so the "search the server
     *  too?" offer shows only when it can still help. */
    val searchedOnServer = MutableStateFlow(false)
    /**
     * Guard that stops searchOnServer from starting a second query while one is running.
     */
    val searchingServer = MutableStateFlow(false)

    // Bulk selection / delete / move.
    val selection = MutableStateFlow(SelectionState())
    /** Messages optimistically removed pending delete, undo, or a server move
     *  (keyed folder+uid so other folders' same UIDs are not hidden). */
    val hidden = MutableStateFlow<Set<MessageKey>>(emptySet())
    /**
     * The kind inside UndoUi tells undoLast whether the offer belongs to a move or to a delete.
     */
    val undo = MutableStateFlow<UndoUi?>(null)
    /** Count of messages awaiting permanent-delete confirmation. */
    val confirmPermanentCount = MutableStateFlow<Int?>(null)
    val movePicker = MutableStateFlow<MovePickerUi?>(null)
    /**
     * True from the start of a bulk move until moveBatched returns or throws.
     */
    val busyMoving = MutableStateFlow(false)

    /** Session memory for folder picker scroll positions. */
    val folderScroll = FolderListScrollStore()

    /**
     * The one delete waiting out the undo delay; only one exists because startPendingDelete
     * flushes any previous one first.
     */
    private var pending: PendingDelete? = null
    private var pendingJob: Job? = null
    /**
     * True from startPendingDelete until the delete is undone, flushed or committed by its timer;
     * each of those paths checks and clears it before acting, so a delete is committed or restored
     * at most once.
     */
    private var awaitingUndo = false

    /**
     * Outcome of the latest move that can still be undone; the undo timer compares it by identity,
     * so an older timer never closes a newer move's offer.
     */
    internal var lastMove: MoveOutcome? = null
    private var moveUndoJob: Job? = null

    /**
     * The folder is part of the key because the same UID can appear in different folders.
     */
    private fun keyOf(m: MessageEntity) = MessageKey(m.folder, m.uid)

    /** Applies optimistic hidden set — use instead of raw result lists in UI. */
    fun visibleMessages(list: List<MessageEntity>): List<MessageEntity> {
        // Returns the original list when nothing is hidden, and otherwise drops every row whose
        // folder+uid key is hidden.
        val h = hidden.value
        return if (h.isEmpty()) list else list.filter { keyOf(it) !in h }
    }

    /** Bulk archive target, or null when there is none (the Move picker
     *  takes over). */
    fun archiveFolder(): String? = BulkArchive.folderFor(folders.value, folder.value)

    /**
     * Folder choices for the move picker, derived from the current account's cached folder list.
     */
    private fun folderChoices(): List<FolderChoice> = BulkArchive.choices(folders.value)

    /**
     * Follows currentId, with flatMapLatest dropping the old account's query on a switch; Eagerly
     * sharing keeps value readable from plain calls such as deleteOpen and archiveFolder.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val folders = currentId.flatMapLatest { id ->
        if (id == null) flowOf(emptyList()) else graph.repos.get(id).db.dao().foldersFlow()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Pairs account and folder so that a change to either restarts the message query; a null
     * account yields an empty list.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val messages = combine(currentId, folder) { id, f -> id to f }
        .flatMapLatest { (id, f) ->
            if (id == null) flowOf(emptyList())
            else graph.repos.get(id).db.dao().messagesFlow(f)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Keyed by the OpenRef's own account and folder, so the open row stays live even after the
     * list moves elsewhere.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val openMessage = open.flatMapLatest { ref ->
        if (ref == null) flowOf(null)
        else graph.repos.get(ref.accountId).db.dao().messageFlow(ref.folder, ref.uid)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    @OptIn(ExperimentalCoroutinesApi::class)
    val openAttachments = open.flatMapLatest { ref ->
        if (ref == null) flowOf(emptyList())
        else graph.repos.get(ref.accountId).db.dao().attachmentsFlow(ref.folder, ref.uid)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Outbox size for the current account, 0 when there is no account.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val outboxCount = currentId.flatMapLatest { id ->
        if (id == null) flowOf(0) else graph.repos.get(id).db.dao().outboxCount()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    // == app lifecycle ======================================================

    val needNotificationPermission = MutableStateFlow(false)

    /** Called when the app is opened: arm the schedule and check all accounts
     *  if enough time has passed since the last check. */
    fun onAppOpened() {
        // Re-arms the periodic schedule from the stored interval on every open; shouldCheckOnOpen
        // compares now with the stored time of the last check.
        graph.scheduler.apply(graph.settings.interval)
        if (SyncSchedule.shouldCheckOnOpen(System.currentTimeMillis(), graph.settings.lastCheckMs)) checkAll()
    }

    /** Check every account for new mail. The current account goes first so its
     *  list is fresh before the rest are touched. */
    fun checkAll(refreshFolders: Boolean = false) {
        // Skips entirely while a sync is already marked running.
        if (syncing.value) return
        // sortedBy is stable, so only the current account moves to the front and the rest keep
        // their order: [a, b, c] with b current gives [b, a, c].
        val ids = accounts.value
            .sortedBy { if (it.id == currentId.value) 0 else 1 }
        // With no accounts nothing is launched and syncing stays false.
        if (ids.isEmpty()) return
        syncing.value = true
        viewModelScope.launch { CheckAllSync(this@MailViewModel, ids, refreshFolders).run() }
    }

    // == navigation =========================================================

    fun current(): AccountConfig? = accounts.value.firstOrNull { it.id == currentId.value }

    /**
     * Internal so helper classes handed this view model, such as CheckAllSync, can post banner
     * text.
     */
    internal fun say(msg: String) { banner.value = msg }

    /**
     * Falls back to generic text when MailError gives no message.
     */
    private fun err(t: Throwable) = say(MailError.of(t).message ?: "Something went wrong.")

    fun refreshCurrent() {
        // Reads the account when called, but the folder only inside the coroutine, so a folder
        // change made before it runs syncs the new folder.
        val id = currentId.value ?: return
        if (syncing.value) return
        syncing.value = true
        viewModelScope.launch {
            val repo = graph.repos.get(id)
            runCatching {
                // The folder list is pulled only when none is cached; after that, sync of the
                // shown folder and outbox flushing run in order, and a throw skips the remaining
                // steps.
                if (repo.db.dao().folders().isEmpty()) repo.refreshFolders()
                repo.syncFolder(folder.value)
                repo.flushOutbox()
            }.exceptionOrNull()?.let { err(it) }
            // Reached whether the block failed or not, because runCatching swallows the exception,
            // so syncing is always cleared.
            syncing.value = false
        }
    }

    /**
     * Ignores ids that are not in the account list; the resets below run only when the account
     * really changes.
     */
    fun switchAccount(id: String) {
        if (accounts.value.none { it.id == id }) return
        if (id != currentId.value) {
            currentId.value = id
            folder.value = "INBOX"
            open.value = null
            clearSearch()
            loadImages.value = false
            reachedStart.value = false
            clearSelection()
        }
        // Saved even for the same account, so the next launch restores it through currentId's
        // initializer.
        graph.settings.lastAccountId = id
        graph.notifier.cancel(id)       // looking here clears that account's notifications
        screen.value = Screen.MAILBOX
        // Returns early inside refreshCurrent if a sync is running, so tapping an account during a
        // check does not sync twice.
        refreshCurrent()
    }

    /**
     * Clears the reader, search, paging flag and selection because they all describe the previous
     * folder.
     */
    fun selectFolder(name: String) {
        folder.value = name
        open.value = null
        clearSearch()
        reachedStart.value = false
        clearSelection()
        refreshCurrent()
    }

    /**
     * Sets open first so the reader can show the cached row at once, then asks the repository to
     * load the message; a failure only sets readerError and leaves the reader open.
     */
    fun openMessage(m: MessageEntity) {
        val id = currentId.value ?: return
        open.value = OpenRef(id, m.folder, m.uid)
        // Images are off again for every message opened.
        loadImages.value = false
        readerError.value = null
        viewModelScope.launch {
            runCatching { graph.repos.get(id).openMessage(m.folder, m.uid) }
                .onFailure { readerError.value = MailError.of(it).message }
        }
    }

    fun closeMessage() { open.value = null }

    /**
     * The reader closes only after setSeen succeeds; on failure it stays open and the error shows
     * in the banner.
     */
    fun markUnread() {
        val ref = open.value ?: return
        viewModelScope.launch {
            runCatching { graph.repos.get(ref.accountId).setSeen(ref.folder, listOf(ref.uid), false) }
                .onSuccess { open.value = null }
                .onFailure { err(it) }
        }
    }

    /** Delete the open message with 5s undo (permanent where the folder's
     *  role calls for it). */
    fun deleteOpen() {
        // Returns without doing anything if no message is open or its row has not loaded yet; the
        // pending delete keeps full rows, not just UIDs.
        val ref = open.value ?: return
        val m = openMessage.value ?: return
        // The role comes from the cached folder list; an unknown folder gives a null role, and
        // isPermanentDelete decides what that means.
        val role = folders.value.find { it.fullName == ref.folder }?.role
        open.value = null
        startPendingDelete(ref.accountId, ref.folder, listOf(m), BulkMailActions.isPermanentDelete(role))
    }

    /**
     * Single-message move with no undo offer and no optimistic hiding; the database flow updates
     * the list, and only the plain search list is trimmed by hand.
     */
    fun moveOpen(target: String) {
        val ref = open.value ?: return
        viewModelScope.launch {
            runCatching { graph.repos.get(ref.accountId).move(ref.folder, listOf(ref.uid), target) }
                .onSuccess {
                    open.value = null; say("Moved")
                    // Search results are a plain list, so the moved row is dropped by hand.
                    searchResults.value = searchResults.value?.filterNot { keyOf(it) == MessageKey(ref.folder, ref.uid) }
                }
                .onFailure { err(it) }
        }
    }

    // == bulk list selection ================================================

    fun longPress(m: MessageEntity) {
        // The current account id is recorded with the selection, so a selection made in one
        // account is not applied after switching to another.
        val s = selection.value
        val acct = currentId.value
        selection.value = if (s.isSelecting) s.toggle(keyOf(m), acct) else s.enter(keyOf(m), acct)
    }

    fun toggleSelect(m: MessageEntity) {
        // Outside selection mode a tap opens the message instead of selecting it.
        if (!selection.value.isSelecting) {
            openMessage(m)
            return
        }
        selection.value = selection.value.toggle(keyOf(m), currentId.value)
    }

    fun selectAllLoaded() {
        // Selects only rows already loaded and not hidden; search results take precedence over the
        // folder list when a search is active.
        val list = visibleMessages(searchResults.value ?: messages.value)
        selection.value = selection.value.selectAll(list.map { keyOf(it) }, currentId.value)
    }

    fun clearSelection() {
        selection.value = SelectionState()
        confirmPermanentCount.value = null
        movePicker.value = null
    }

    private fun selectedMessages(): List<MessageEntity> {
        val uids = selection.value.selected
        // A selection that belongs to a different account yields nothing, so a bulk move cannot
        // act on the wrong account.
        if (selection.value.accountId != null && selection.value.accountId != currentId.value) return emptyList()
        // Keys are matched against visible rows, so selected rows that are hidden or no longer
        // loaded drop out of the batch.
        return visibleMessages(searchResults.value ?: messages.value).filter { keyOf(it) in uids }
    }

    fun markSelected(seen: Boolean) {
        val id = currentId.value ?: return
        // UIDs come from the selection filtered by uidsFor for the current account and folder; an
        // empty result means nothing is sent.
        val uids = selection.value.uidsFor(id, folder.value)
        if (uids.isEmpty()) return
        viewModelScope.launch {
            runCatching { graph.repos.get(id).setSeen(folder.value, uids, seen) }
                .onFailure { err(it); return@launch }
            refreshSearchRows(id)
        }
    }

    /**
     * Same flow as markSelected, then reports the starred or unstarred count through flagMessage.
     */
    fun starSelected(on: Boolean) {
        val id = currentId.value ?: return
        val uids = selection.value.uidsFor(id, folder.value)
        if (uids.isEmpty()) return
        viewModelScope.launch {
            runCatching { graph.repos.get(id).setFlagged(folder.value, uids, on) }
                .onFailure { err(it); return@launch }
            refreshSearchRows(id)
            say(BulkMailActions.flagMessage(uids.size, on))
        }
    }

    private suspend fun refreshSearchRows(accountId: String) {
        // Re-reads each search row from the database so flag changes show in the plain list; rows
        // the database no longer has are dropped by mapNotNull. Does nothing when no search is
        // active.
        val current = searchResults.value ?: return
        val dao = graph.repos.get(accountId).db.dao()
        searchResults.value = current.mapNotNull { m ->
            dao.message(m.folder, m.uid)
        }
    }

    fun openMovePicker(forArchive: Boolean = false) {
        // No picker without a selection; the title differs when the picker stands in for a missing
        // Archive folder.
        if (selection.value.count == 0) return
        val title = if (forArchive) "No Archive folder. Choose one"
        else "Move ${selection.value.count} to…"
        movePicker.value = MovePickerUi(
            title,
            current()?.label.orEmpty(),
            BulkMailActions.moveTargets(folderChoices(), folder.value),
        )
    }

    fun dismissMovePicker() {
        movePicker.value = null
    }

    fun archiveSelected() {
        // Moves straight to the archive folder when one exists, otherwise opens the picker with
        // the archive title.
        archiveFolder()?.let { moveSelected(it, archive = true) } ?: openMovePicker(forArchive = true)
    }

    fun moveSelected(target: String, archive: Boolean = false) {
        // The batch comes from selectedMessages, so it is empty after an account switch and every
        // row comes from the first row's folder as the source.
        val id = currentId.value ?: return
        movePicker.value = null
        val batch = selectedMessages()
        if (batch.isEmpty()) return
        val source = batch.first().folder
        // Moving into the same folder is a no-op, and the picker has already closed.
        if (target == source) return
        // Shows the folder's display name in the undo text, falling back to the full name.
        val displayName = folders.value.find { it.fullName == target }?.displayName ?: target
        // Commits any waiting delete and ends any move-undo offer first, so only one undo offer is
        // ever shown.
        flushPendingIfNeeded()
        finishMoveUndo()

        val keys = batch.map { keyOf(it) }.toSet()
        // Rows vanish at once; selection is cleared and the reader closed if it shows one of the
        // moved messages.
        hidden.value = hidden.value + keys
        selection.value = SelectionState()
        if (open.value?.let { r -> batch.any { it.folder == r.folder && it.uid == r.uid } } == true) {
            open.value = null
        }

        busyMoving.value = true

        // The rows stay hidden while the move runs; whatever did not move
        // comes back once the outcome is known.
        viewModelScope.launch {
            // busyMoving is cleared in also, before onFailure, so it resets on both success and a
            // throw; a throw unhides every key, shows the error and ends the coroutine.
            val outcome = runCatching {
                graph.repos.get(id)
                    .moveBatched(source, batch.map { it.uid }, target)
            }.also { busyMoving.value = false }
                .onFailure { error -> hidden.value = hidden.value - keys; err(error) }
                .getOrNull() ?: return@launch
            val remainingUids = outcome.remaining.toSet()
            // Every key is unhidden once the outcome is known; the remaining UIDs decide which
            // rows count as moved.
            hidden.value = hidden.value - keys
            // A partial failure still shows its error, but the rows that did move still get an
            // undo offer below.
            if (!outcome.ok) err(outcome.error!!)

            // For example, a batch of 5 with 2 remaining gives moved = 3, and the undo text says
            // 3.
            val moved = batch.count { it.uid !in remainingUids }
            // Nothing moved means no undo offer and no search edits.
            if (moved == 0) return@launch

            // Search results are a plain list, not a database flow, so moved rows have to be
            // dropped by hand. Unselected hits and rows that stayed behind are kept.
            searchResults.value = searchResults.value?.filterNot { row ->
                keyOf(row) in keys && row.uid !in remainingUids
            }

            // Stored before the timer starts; the timer ends the offer only if this same outcome
            // is still the latest after UNDO_MS.
            lastMove = outcome
            undo.value = UndoUi(
                BulkMailActions.moveMessage(moved, displayName, archive),
                UndoKind.MOVE
            )
            moveUndoJob = viewModelScope.launch {
                delay(BulkMailActions.UNDO_MS)
                if (lastMove === outcome) finishMoveUndo()
            }
        }
    }

    /**
     * Cancels the timer and forgets lastMove; the undo bar is cleared only when it is a move bar,
     * so a delete offer shown meanwhile is left alone.
     */
    internal fun finishMoveUndo() {
        moveUndoJob?.cancel(); moveUndoJob = null
        if (lastMove != null) {
            lastMove = null
            if (undo.value?.kind == UndoKind.MOVE) undo.value = null
        }
    }

    private fun undoMove() {
        val move = lastMove ?: return
        // Ends the offer before the async undo, so a second tap finds lastMove null and does
        // nothing.
        finishMoveUndo()
        viewModelScope.launch {
            // Reports the restored count: 1 gives "Moved back", 3 gives "3 moved back", and 0
            // shows nothing.
            runCatching { graph.repos.get(move.accountId).undoMove(move) }
                .onSuccess { restored ->
                    if (restored > 0) say(if (restored == 1) "Moved back" else "$restored moved back")
                }
                .onFailure { err(it) }
        }
    }

    fun undoLast() {
        // Anything that is not a move, including no bar at all, goes to undoDelete, which returns
        // unless a delete is awaiting undo.
        if (undo.value?.kind == UndoKind.MOVE) undoMove() else undoDelete()
    }

    // == bulk delete (5s undo + permanent confirm) ==========================

    fun requestDeleteSelected() {
        // In folders whose role calls for permanent delete, only the confirm count is set and the
        // selection stays for confirmPermanentDelete; other folders get the undoable delete at
        // once.
        val id = currentId.value ?: return
        val uids = selection.value.selected
        val batch = visibleMessages(searchResults.value ?: messages.value).filter { keyOf(it) in uids }
        if (batch.isEmpty()) return
        val f = batch.first().folder
        val role = folders.value.find { it.fullName == f }?.role
        if (BulkMailActions.isPermanentDelete(role)) {
            confirmPermanentCount.value = batch.size
        } else {
            startPendingDelete(id, f, batch, permanent = false)
        }
    }

    fun confirmPermanentDelete() {
        val id = currentId.value ?: return
        val uids = selection.value.selected
        // The batch is rebuilt from the selection at confirm time, so rows that disappeared since
        // the request are left out.
        val batch = visibleMessages(searchResults.value ?: messages.value).filter { keyOf(it) in uids }
        confirmPermanentCount.value = null
        if (batch.isNotEmpty()) startPendingDelete(id, batch.first().folder, batch, permanent = true)
    }

    fun cancelPermanentDelete() { confirmPermanentCount.value = null }

    /**
     * In a permanent-delete folder a swipe selects just this row, with no account id, and opens
     * the confirm dialog, so confirmPermanentDelete finds it through the selection.
     */
    fun swipeDelete(m: MessageEntity) {
        val id = currentId.value ?: return
        val role = folders.value.find { it.fullName == m.folder }?.role
        if (BulkMailActions.isPermanentDelete(role)) {
            selection.value = SelectionState().enter(keyOf(m))
            confirmPermanentCount.value = 1
            return
        }
        startPendingDelete(id, m.folder, listOf(m), permanent = false)
    }

    fun undoDelete() {
        // Only acts while a delete is awaiting undo; cancels its timer and brings the rows back by
        // unhiding their keys.
        if (!awaitingUndo) return
        awaitingUndo = false
        pendingJob?.cancel(); pendingJob = null
        val p = pending ?: return
        pending = null
        undo.value = null
        hidden.value = hidden.value - p.messages.map { keyOf(it) }.toSet()
    }

    private fun flushPendingIfNeeded() {
        // Clears all pending state synchronously before launching the commit, so the cancelled
        // timer and a later undo cannot act on the same delete.
        if (!awaitingUndo) return
        val p = pending ?: return
        awaitingUndo = false
        pendingJob?.cancel(); pendingJob = null
        pending = null
        undo.value = null
        viewModelScope.launch { commitPending(p) }
    }

    private fun startPendingDelete(
        accountId: String,
        folderName: String,
        list: List<MessageEntity>,
        permanent: Boolean
    ) {
        // An empty list is ignored. Otherwise any previous delete is committed and any move offer
        // ended before this one replaces them, then the rows are hidden and the selection, confirm
        // count and reader are cleared.
        if (list.isEmpty()) return
        flushPendingIfNeeded()
        finishMoveUndo()
        pending = PendingDelete(accountId, folderName, list, permanent)
        awaitingUndo = true
        hidden.value = hidden.value + list.map { keyOf(it) }.toSet()
        selection.value = SelectionState()
        confirmPermanentCount.value = null
        undo.value = UndoUi(BulkMailActions.undoMessage(list.size, permanent))
        if (open.value?.let { r -> list.any { it.folder == r.folder && it.uid == r.uid } } == true) {
            open.value = null
        }
        // After UNDO_MS the delete commits, unless undo or a flush cleared awaitingUndo during the
        // delay.
        pendingJob = viewModelScope.launch {
            delay(BulkMailActions.UNDO_MS)
            if (!awaitingUndo) return@launch
            awaitingUndo = false
            val p = pending ?: return@launch
            pending = null
            pendingJob = null
            undo.value = null
            commitPending(p)
        }
    }

    private suspend fun commitPending(p: PendingDelete) {
        // Tracks the messages not yet deleted, so a failure restores only those rows.
        val remaining = p.messages.toMutableList()
        runCatching {
            // Deletes in chunks of BATCH_SIZE; with a size of 50, 120 messages go as 50, 50 and
            // 20, and if the last call throws only those 20 reappear while the first 100 stay
            // gone.
            for (batch in p.messages.chunked(BulkMailActions.BATCH_SIZE)) {
                graph.repos.get(p.accountId).delete(p.folder, batch.map { it.uid })
                remaining.removeAll(batch.toSet())
                // Search results are a plain list, so deleted rows are dropped by hand, as after a move.
                val gone = batch.map { keyOf(it) }.toSet()
                searchResults.value = searchResults.value?.filterNot { keyOf(it) in gone }
                hidden.value = hidden.value - gone
            }
            // Unhides every key once more after the loop, covering the whole list.
            hidden.value = hidden.value - p.messages.map { keyOf(it) }.toSet()
        }.onFailure {
            hidden.value = hidden.value - remaining.map { m -> keyOf(m) }.toSet()
            err(it)
        }
    }

    // == attachments ========================================================

    /** Save one attachment to a uri the person picked (SAF "save as"). */
    fun saveAttachment(a: AttachmentEntity, dest: Uri) {
        // Needs an open message because the attachment is located by the reader's account, folder
        // and uid.
        val ref = open.value ?: return
        viewModelScope.launch {
            runCatching {
                // Opens the destination on the IO dispatcher; a null stream becomes an error shown
                // in the banner.
                val stream = withContext(Dispatchers.IO) {
                    getApplication<Application>().contentResolver
                        .openOutputStream(dest, "w")
                } ?: error("Can't write there.")
                // use closes the stream after the repository writes the part, whether that write
                // succeeds or throws.
                stream.use { graph.repos.get(ref.accountId).saveAttachment(ref.folder, ref.uid, a.partPath, it) }
            }.onSuccess { say("Saved ${a.fileName}") }
                .onFailure { err(it) }
        }
    }

    // == search =============================================================

    fun runSearch(q: String) {
        // The query and server flag are stored before the account check, and a blank query sets
        // results to null so the list falls back to the folder's messages.
        search.value = q
        searchedOnServer.value = false
        val id = currentId.value ?: return
        if (q.isBlank()) { searchResults.value = null; return }
        viewModelScope.launch {
            // Local search covers only the current folder.
            runCatching { graph.repos.get(id).searchLocal(folder.value, q) }
                .onSuccess { searchResults.value = it }
                .onFailure { err(it) }
        }
    }

    fun searchOnServer() {
        // Reuses the stored query; server hits replace the local results, and searchedOnServer
        // becomes true only on success.
        val q = search.value
        val id = currentId.value ?: return
        if (q.isBlank() || searchingServer.value) return
        searchingServer.value = true
        viewModelScope.launch {
            runCatching { graph.repos.get(id).search(folder.value, q) }
                .onSuccess { searchResults.value = it; searchedOnServer.value = true }
                .onFailure { err(it) }
            searchingServer.value = false
        }
    }

    fun clearSearch() {
        // Resets all four search flows, so a new folder or account starts without a query.
        search.value = ""
        searchResults.value = null
        searchedOnServer.value = false
        searchingServer.value = false
    }

    // == load older =========================================================

    fun loadOlder() {
        // Guard against overlapping page loads; reachedStart takes the repository's answer for the
        // current folder.
        val id = currentId.value ?: return
        if (loadingOlder.value) return
        loadingOlder.value = true
        viewModelScope.launch {
            runCatching { graph.repos.get(id).loadOlder(folder.value) }
                .onSuccess { reachedStart.value = it.reachedStart }
                .onFailure { err(it) }
            loadingOlder.value = false
        }
    }

    // == compose ============================================================

    fun composeNew(to: String = "") {
        // Does nothing without accounts; newDraft receives the current account id and the account
        // list to build the draft, and the optional address prefills To.
        val accts = accounts.value
        if (accts.isEmpty()) return
        val draft = ComposeRules.newDraft(currentId.value, accts)
        compose.value = ComposeUi(draft = draft, to = to, cc = "", bcc = "", subject = "", body = draft.body)
        screen.value = Screen.COMPOSE
    }

    fun composeResponse(mode: ComposeMode) {
        val ref = open.value ?: return
        val m = openMessage.value ?: return
        // Builds the source from the cached row: refs split on spaces with blanks dropped, and the
        // text falls back to the HTML converted to plain text, then to empty.
        val source = SourceMessage(
            accountId = ref.accountId,
            messageId = m.messageId,
            references = m.refs.split(' ').filter { it.isNotBlank() },
            from = Address.decode(m.fromAddr),
            replyTo = Address.decode(m.replyToAddr),
            to = Address.decode(m.toAddr),
            cc = Address.decode(m.ccAddr),
            subject = m.subject,
            dateText = MimeParser.dateText(m.dateMs),
            text = m.textBody ?: m.htmlBody?.let { HtmlSafety.toPlainText(it) }.orEmpty()
        )
        // A draft that cannot be built shows the error and leaves compose and the screen
        // unchanged.
        val draft = try {
            ComposeRules.responseDraft(mode, source, accounts.value)
        } catch (t: Throwable) {
            err(t); return
        }
        // Cc and Bcc fields show when the draft already carries Cc. For a forward, preparing is
        // true only if some attachment is not an inline part with a content id: an inline cid
        // image plus a PDF gives true, the image alone gives false.
        compose.value = ComposeUi(
            draft = draft,
            to = Address.encode(draft.to),
            cc = Address.encode(draft.cc),
            bcc = "",
            subject = draft.subject,
            body = draft.body,
            showCcBcc = draft.cc.isNotEmpty(),
            // a forward carries the original's real (non-inline) attachments
            preparing = if (mode == ComposeMode.FORWARD)
                openAttachments.value.any { !(it.inline && it.contentId != null) }
            else false,
        )
        screen.value = Screen.COMPOSE
        // Forward attachments are staged under the cache dir per account and uid; a failure shows
        // the error and adds no files.
        if (mode == ComposeMode.FORWARD) viewModelScope.launch {
            val picked = runCatching {
                val dir = File(getApplication<Application>().cacheDir, "fwd/${ref.accountId}/${ref.uid}")
                graph.repos.get(ref.accountId).attachmentsForForward(ref.folder, ref.uid, dir)
            }.onFailure { err(it) }.getOrDefault(emptyList())
            // Appends to the current compose state, so files the person added meanwhile are kept,
            // and ends the preparing state whatever the outcome. Nothing happens if the draft was
            // closed.
            compose.value = compose.value?.copy(
                preparing = false,
                attachments = compose.value!!.attachments + picked.map {
                    // The staged name loses everything up to the first '_', so "3_report.pdf"
                    // shows as "report.pdf" and a name without '_' is kept whole; the MIME type is
                    // guessed from the staged name.
                    PickedAttachment(
                        name = it.name.substringAfter('_'), // strip the prefix before the first '_'
                        mime = guessMime(it.name),
                        size = it.length(),
                        file = it,
                    )
                }
            )
        }
    }

    /**
     * Does nothing when no draft is open, so late callbacks cannot recreate a discarded draft.
     */
    fun updateCompose(f: (ComposeUi) -> ComposeUi) { compose.value = compose.value?.let(f) }

    fun pickFrom(accountId: String) {
        // The edited body is copied into the draft first, so switchFrom works on the current text
        // rather than the original.
        updateCompose { c ->
            val switched = ComposeRules.switchFrom(c.draft.copy(body = c.body), accountId, accounts.value)
            c.copy(draft = switched, body = switched.body)
        }
    }

    /** Add picked files; name and size come from the content resolver where
     *  it knows them. */
    fun addAttachments(uris: List<Uri>) {
        // Names, sizes and types are looked up through the content resolver on the calling thread
        // before the draft is updated.
        val cr = getApplication<Application>().contentResolver
        val added = uris.map { uri -> meta(cr, uri) }
        updateCompose { it.copy(attachments = it.attachments + added) }
    }

    private fun meta(cr: ContentResolver, u: Uri): PickedAttachment {
        // Defaults stay when the query fails, returns no row or holds nulls; size -1 means
        // unknown, and any exception from the query is swallowed.
        var name = "attachment"
        var size = -1L
        runCatching {
            cr.query(u, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { if (it.moveToFirst()) { name = it.getString(0) ?: name
                    if (!it.isNull(1)) size = it.getLong(1) } }
        }
        // The resolver's type wins; otherwise the type is guessed from the name's extension.
        val type = cr.getType(u) ?: guessMime(name)
        return PickedAttachment(name, type, size, uri = u)
    }

    fun removeAttachment(a: PickedAttachment) =
        updateCompose { it.copy(attachments = it.attachments - a) }

    /**
     * Drops the draft and its attachments list and returns to the mailbox.
     */
    fun discardCompose() {
        compose.value = null
        screen.value = Screen.MAILBOX
    }

    fun send() {
        val c = compose.value ?: return
        val parsed = Address.parseList(c.to)
        val parsedCc = Address.parseList(c.cc)
        val parsedBcc = Address.parseList(c.bcc)
        val bad = parsed.second + parsedCc.second + parsedBcc.second
        if (bad.isNotEmpty()) { updateCompose { it.copy(error = "Check these addresses: ${bad.joinToString()}") }; return }
        if (parsed.first.isEmpty() && parsedCc.first.isEmpty() && parsedBcc.first.isEmpty()) {
            updateCompose { it.copy(error = "Add at least one recipient.") }; return
        }
        // client-side ceiling on the total attachment size
        val total = c.attachments.sumOf { it.size.coerceAtLeast(0) }
        if (total > 25L * 1024 * 1024) {
            updateCompose { it.copy(error = "Attachments are over 25 MB; most mail servers will refuse that.") }; return
        }
        // The sender is checked again because the account may have been removed while the draft
        // was open.
        val fromId = c.draft.fromAccountId
        val from = accounts.value.firstOrNull { it.id == fromId }
        if (from == null) { updateCompose { it.copy(error = "That account no longer exists.") }; return }

        val cr = getApplication<Application>().contentResolver
        // Attachment sources are built before the coroutine, from the draft as it was when send
        // was tapped.
        val sources = c.attachments.map { PickedAttachmentSource(it, cr) }
        // sending marks the draft busy and the old error is cleared before the async send starts.
        updateCompose { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            runCatching {
                val repo = graph.repos.get(fromId)
                repo.send(
                    OutgoingMail(
                        to = parsed.first, cc = parsedCc.first, bcc = parsedBcc.first,
                        subject = c.subject, body = c.body,
                        inReplyTo = c.draft.inReplyTo, references = c.draft.references,
                        attachments = sources,
                    )
                )
            }.onSuccess { result ->
                val label = accounts.value.firstOrNull { it.id == fromId }?.label.orEmpty()
                when (result) {
                    SendResult.Sent -> say("Sent from $label")
                    is SendResult.Queued -> {
                        say("No connection — queued in $label's outbox. It sends when you're back online.")
                        // A queued message also triggers the outbox job so it goes out once the
                        // connection returns.
                        graph.scheduler.kickOutbox()
                    }
                }
                // forward-attachment staging is a temp cache - drop it once
                // the draft closes
                if (c.draft.forwardAttachmentsFrom != null) {
                    // Removes the whole fwd cache, for every account, once a forward is sent or
                    // queued.
                    File(getApplication<Application>().cacheDir, "fwd").deleteRecursively()
                }
                // On failure the draft stays open with sending off and the error shown, so nothing
                // is lost.
                compose.value = null
                screen.value = Screen.MAILBOX
            }.onFailure { t ->
                updateCompose { it.copy(sending = false, error = MailError.of(t).message) }
            }
        }
    }

    // == account editor =====================================================

    private fun newEditor(): EditorUi = EditorUi(
        existingId = null,
        providerId = "auto",
        account = AccountConfig(
            id = UUID.randomUUID().toString().replace("-", ""),
            label = "", displayName = "", email = "", username = "",
            imap = ServerConfig("", 993, Security.SSL_TLS),
            smtp = ServerConfig("", 465, Security.SSL_TLS),
            color = Presets.nextColor(accounts.value.map { it.color }),
        )
    )

    /**
     * Always starts from a blank editor with a fresh id and the next preset color.
     */
    fun addAccount() { editor.value = newEditor(); screen.value = Screen.ACCOUNT_EDITOR }

    fun editAccount(id: String) {
        val existing = graph.accounts.get(id) ?: return
        // The password stays empty, so saveEditor reuses the stored credential unless a new one is
        // typed.
        editor.value = EditorUi(account = existing, providerId = existing.presetId, existingId = id)
        screen.value = Screen.ACCOUNT_EDITOR
    }

    /**
     * Clears the last error before applying f, so any edit dismisses it; does nothing when the
     * editor is closed.
     */
    fun updateEditor(f: (EditorUi) -> EditorUi) { editor.value = editor.value?.copy(error = null)?.let(f) }

    fun chooseProvider(id: String) = updateEditor { e ->
        val p = Providers.byId(id)
        if (p == null) {
            e.copy(providerId = id, showAdvanced = (id == Presets.MANUAL), status = null, discovered = null)
        } else {
            e.copy(
                providerId = id,
                account = e.account.copy(
                    imap = p.imap, smtp = p.smtp, presetId = p.id,
                    username = Providers.username(p.username, e.account.email),
                ),
                status = "${p.name} settings filled in.", discovered = null,
            )
        }
    }

    fun discover() {
        val e = editor.value ?: return
        // Discovery needs a valid email; the domain is everything after the first '@'.
        if (!AccountValidation.isEmail(e.account.email)) {
            updateEditor { it.copy(error = "Enter the full email address first.") }; return
        }
        val domain = e.account.email.substringAfter('@')
        updateEditor { it.copy(busy = true, status = "Looking up settings for $domain…") }
        viewModelScope.launch {
            // The lookup runs on the IO dispatcher using the editor snapshot e, but its result is
            // applied to the editor as it is now, so other edits made meanwhile are kept and a
            // closed editor discards the result.
            val found = withContext(Dispatchers.IO) { discoverDetails(e) }
            editor.value = editor.value?.let { cur ->
                if (found == null) {
                    // Nothing found switches to manual entry and opens the Advanced fields.
                    cur.copy(
                        busy = false, showAdvanced = true, providerId = Presets.MANUAL,
                        status = "Couldn't find settings automatically. Enter the server details from your provider below.",
                        discovered = null,
                    )
                } else {
                    // A result with no known provider keeps providerId "auto" while the account's
                    // presetId becomes MANUAL.
                    cur.copy(
                        busy = false, discovered = found, providerId = found.provider?.id ?: "auto",
                        account = cur.account.copy(
                            imap = found.imap, smtp = found.smtp, presetId = found.provider?.id ?: Presets.MANUAL,
                            username = found.username,
                        ),
                        status = "Found: ${found.imap.host} (${found.source}). Check them under Advanced if you like.",
                    )
                }
            }
        }
    }

    /**
     * Runs the lookup for the given editor state and returns null when nothing was found.
     */
    private suspend fun discoverDetails(e: EditorUi): Discovered? = DiscoverRequest(e).run()

    fun saveEditor() {
        val e = editor.value ?: return
        val account = e.account.copy(
            email = e.account.email.trim(),
            label = e.account.label.trim(),
            displayName = e.account.displayName.trim(),
            username = e.account.username.trim().ifEmpty { e.account.email.trim() },
        ).let { if (it.label.isBlank()) it.copy(label = it.email.substringBefore('@').take(12)) else it }

        // Every problem found against the existing accounts is shown at once, one per line.
        val problems = AccountValidation.problems(account, accounts.value)
        if (problems.isNotEmpty()) { updateEditor { it.copy(error = problems.joinToString("\n")) }; return }
        // A new account needs a password; an existing one may leave it blank to keep the stored
        // credential.
        if (e.existingId == null && e.password.isEmpty()) {
            updateEditor { it.copy(error = "Enter the password.") }; return
        }
        // Falls back to the stored credential, or to empty when none is stored.
        val password = e.password.ifEmpty { graph.creds.get(account.id) ?: "" }

        updateEditor { it.copy(busy = true, status = "Signing in to ${account.imap.host} and ${account.smtp.host}…") }
        viewModelScope.launch {
            val repo = graph.repos.get(account.id)
            // Login is tested before anything is stored, so a failure leaves saved accounts and
            // credentials untouched.
            runCatching {
                repo.testLogin(account, password)
            }.onSuccess {
                // Credentials and config are stored before switchAccount, which ignores ids not
                // yet in the account list.
                graph.creds.put(account.id, password)
                graph.accounts.upsert(account)
                graph.notifier.syncChannels(accounts.value)
                editor.value = null
                switchAccount(account.id)
                say("${account.label} is ready.")
                // Asks for notification permission only if it has never been asked before.
                needNotificationPermission.value = !graph.settings.askedNotifications
            }.onFailure { t ->
                val base = MailError.of(t).message
                // Appends the preset's setup note, if any, after the error message.
                val hint = Providers.byId(account.presetId)?.let { "\n${it.setupNote}" }.orEmpty()
                editor.value = editor.value?.copy(busy = false, status = null, error = base + hint)
            }
        }
    }

    fun cancelEditor() {
        editor.value = null
        // With accounts left this returns to Settings; with none the editor reopens blank so the
        // app is never left without a way to add one.
        screen.value = if (accounts.value.isEmpty()) Screen.ACCOUNT_EDITOR else Screen.SETTINGS
        // with no accounts left, keep a fresh editor open
        if (accounts.value.isEmpty()) editor.value = newEditor()
    }

    fun removeAccount(id: String) {
        viewModelScope.launch {
            // Failure to close the connection is ignored so the removal always continues.
            runCatching { graph.repos.get(id).closeConnection() }
            // Repository, credentials, config, notifications, channels and this account's forward
            // cache are all removed before the screen changes.
            graph.repos.drop(id)
            graph.creds.remove(id)
            graph.accounts.remove(id)
            graph.notifier.cancel(id)
            graph.notifier.syncChannels(accounts.value)
            File(getApplication<Application>().cacheDir, "fwd/$id").deleteRecursively()
            // If the removed account was shown, the first remaining account takes its place in
            // INBOX, or null when none remain.
            if (currentId.value == id) {
                currentId.value = accounts.value.firstOrNull()?.id
                open.value = null
                folder.value = "INBOX"
            }
            editor.value = null
            if (accounts.value.isEmpty()) {
                editor.value = newEditor()
                screen.value = Screen.ACCOUNT_EDITOR
            } else {
                screen.value = Screen.SETTINGS
            }
            say("Account removed from this phone (mail on the server is untouched).")
        }
    }

    // == settings / misc ====================================================

    fun setInterval(i: SyncInterval) {
        // Stores the interval, updates the UI copy and re-arms the scheduler with it.
        graph.settings.interval = i
        interval.value = i
        graph.scheduler.apply(i)
    }

    fun setKeepMail(accountId: String, keep: KeepMail) {
        val account = graph.accounts.get(accountId) ?: return
        // An unchanged setting does nothing; the new setting is stored before any backfill starts.
        if (account.keepMail == keep) return
        // only widening the window needs a backfill pull
        val widened = keep.days == null ||
            (account.keepMail.days != null && keep.days > account.keepMail.days)
        graph.accounts.upsert(account.copy(keepMail = keep))
        if (widened) viewModelScope.launch {
            // Both a thrown error and an error carried in the sync result are reported through the
            // banner.
            runCatching { graph.repos.get(accountId).sync(fillWindow = true) }
                .onFailure { err(it) }
                .getOrNull()?.error?.let { err(it) }
        }
    }

    fun notificationAsked() {
        // Remembers that the question was asked so saveEditor does not ask again.
        graph.settings.askedNotifications = true
        needNotificationPermission.value = false
    }

    /**
     * Matches the cached folder's stored role string against the enum name and returns the
     * folder's full name, or null.
     */
    fun folderName(role: FolderRole): String? =
        folders.value.find { it.role == role.name }?.fullName

    /**
     * Keeps full rows so undo can unhide their keys and the commit can send their UIDs by folder.
     */
    private data class PendingDelete(
        val accountId: String,
        val folder: String,
        val messages: List<MessageEntity>,
        val permanent: Boolean,
    )

    companion object {
        /**
         * Matches the text after the last '.', case-insensitively, so "Report.PDF" gives
         * application/pdf; a name with no dot or an unknown extension gives
         * application/octet-stream.
         */
        fun guessMime(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
            "pdf" -> "application/pdf"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "zip" -> "application/zip"
            "txt" -> "text/plain"
            "eml" -> "message/rfc822"
            "mp4" -> "video/mp4"
            else -> "application/octet-stream"
        }
    }
}
