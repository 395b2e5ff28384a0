/*
 * Hosts the mail app: the activity routes launching and later intents (an account id extra or a
 * mailto compose link) into one MailViewModel, tells it each time the app comes to the foreground,
 * and renders App. App collects the view model's flows with lifecycle awareness and draws one
 * screen per composition, checking the account editor, then compose, then settings, then the
 * mailbox, with each branch returning early. The mailbox gets a MailboxUi snapshot plus callbacks
 * that write back into the view model. Launchers for saving an attachment, adding attachments and
 * asking for the notification permission report their results to the view model.
 */
package com.telvovel.ezmail.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telvovel.ezmail.core.ComposeMode
import com.telvovel.ezmail.core.MessageKey
import com.telvovel.ezmail.data.AttachmentEntity

class MainActivity : ComponentActivity() {
    /**
     * Scoped to the activity through viewModels(), so the same instance and its state outlive
     * configuration changes such as rotation.
     */
    private val vm: MailViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent, so an account switch or compose request from the launching
        // intent is applied before the first composition. Only on a fresh start: a re-creation
        // (rotation) would replay it over what the user has done since.
        if (savedInstanceState == null) handleIntent(intent)
        setContent { App(vm) }
    }

    /**
     * A new intent delivered to the running activity goes through the same handling, so account
     * switches and mailto links still work when the app is already open.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including a return from the background, not only on first creation.
        vm.onAppOpened()
    }

    /** Handles account-switch taps and `mailto:` compose links (ACTION_SENDTO). */
    private fun handleIntent(i: Intent?) {
        if (i == null) return
        // The account switch runs before the compose check, so a single intent can carry both and
        // the switch happens first.
        i.getStringExtra(EXTRA_ACCOUNT)?.let { vm.switchAccount(it) }
        if (i.action == Intent.ACTION_SENDTO && i.data?.scheme == "mailto") {
            // Keeps the part after "mailto:" up to the first '?', so query fields such as subject
            // or body are dropped; with no data the result is an empty string and compose opens
            // with no recipients.
            val addresses = i.data?.schemeSpecificPart
                ?.substringBefore('?')
                ?.let { Uri.decode(it) }
                .orEmpty()
            vm.composeNew(addresses)
        }
    }

    companion object {
        /**
         * Intent extra key read by handleIntent; its string value is passed to switchAccount.
         */
        const val EXTRA_ACCOUNT = "account_id"
    }
}

@Composable
fun App(model: MailViewModel) {
    val accounts by model.accounts.collectAsStateWithLifecycle()
    val screen by model.screen.collectAsStateWithLifecycle()
    val currentId by model.currentId.collectAsStateWithLifecycle()
    val folders by model.folders.collectAsStateWithLifecycle()
    val folder by model.folder.collectAsStateWithLifecycle()
    val messages by model.messages.collectAsStateWithLifecycle()
    val syncing by model.syncing.collectAsStateWithLifecycle()
    val banner by model.banner.collectAsStateWithLifecycle()
    val search by model.search.collectAsStateWithLifecycle()
    val searchResults by model.searchResults.collectAsStateWithLifecycle()
    val open by model.open.collectAsStateWithLifecycle()
    val openMessage by model.openMessage.collectAsStateWithLifecycle()
    val openAttachments by model.openAttachments.collectAsStateWithLifecycle()
    val loadImages by model.loadImages.collectAsStateWithLifecycle()
    val readerError by model.readerError.collectAsStateWithLifecycle()
    val compose by model.compose.collectAsStateWithLifecycle()
    val editor by model.editor.collectAsStateWithLifecycle()
    val interval by model.interval.collectAsStateWithLifecycle()
    val outboxCount by model.outboxCount.collectAsStateWithLifecycle()
    val askNotif by model.needNotificationPermission.collectAsStateWithLifecycle()
    val loadingOlder by model.loadingOlder.collectAsStateWithLifecycle()
    val reachedStart by model.reachedStart.collectAsStateWithLifecycle()
    val searchedOnServer by model.searchedOnServer.collectAsStateWithLifecycle()
    val searchingServer by model.searchingServer.collectAsStateWithLifecycle()
    val selection by model.selection.collectAsStateWithLifecycle()
    val hidden by model.hidden.collectAsStateWithLifecycle()
    val undo by model.undo.collectAsStateWithLifecycle()
    val confirmPermanentCount by model.confirmPermanentCount.collectAsStateWithLifecycle()
    val movePicker by model.movePicker.collectAsStateWithLifecycle()
    val busyMoving by model.busyMoving.collectAsStateWithLifecycle()

    // A download of an existing attachment launched from the reader.
    var pendingDownload by remember { mutableStateOf<AttachmentEntity?>(null) }
    // Opens the system "save as" picker for any MIME type; the attachment's file name is passed as
    // the suggested title at launch.
    val saveAttachment = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("*/*")
    ) { uri ->
        val a = pendingDownload
        // Cleared before use so a later result cannot write the same attachment again; a null uri
        // means the user cancelled.
        pendingDownload = null
        if (uri != null && a != null) model.saveAttachment(a, uri)
    }
    // A compose attachment picked from another app.
    val addAttachments = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> if (uris.isNotEmpty()) model.addAttachments(uris) }

    // The runtime notification permission (API 33+).
    val askPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { model.notificationAsked() }
    // Keyed on askNotif, so it runs again only when the flag changes. Below API 33 there is no
    // runtime permission to ask for, so the request is marked as handled straight away.
    LaunchedEffect(askNotif) {
        if (askNotif) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                askPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                model.notificationAsked()
            }
        }
    }

    // Null when there are no accounts or when no account matches currentId.
    val current = accounts.find { it.id == currentId }

    // The account sheet.
    if (screen == Screen.ACCOUNT_EDITOR && editor != null) {
        // Back is disabled while no account exists, so a first setup cannot be dismissed;
        // canCancel below uses the same condition.
        BackHandler(enabled = accounts.isNotEmpty()) { model.cancelEditor() }
        AccountEditorScreen(
            e = editor!!,
            accountCount = accounts.size,
            act = EditorActions(
                onChange = model::updateEditor,
                onProvider = model::chooseProvider,
                onDiscover = model::discover,
                onSave = model::saveEditor,
                onCancel = model::cancelEditor,
                onRemove = { editor?.existingId?.let { model.removeAccount(it) } },
                canCancel = accounts.isNotEmpty(),
            ),
        )
        return
    }

    // Composing overlay.
    if (screen == Screen.COMPOSE && compose != null && accounts.isNotEmpty()) {
        // Swallows back so it neither exits the app nor drops the draft; compose is left only
        // through send or discard.
        BackHandler { /* back does nothing while composing */ }
        ComposeScreen(
            ui = compose!!,
            accounts = accounts,
            actions = ComposeActions(
                onChange = model::updateCompose,
                onPickFrom = model::pickFrom,
                onAttach = { addAttachments.launch(arrayOf("*/*")) },
                onRemoveAttachment = model::removeAttachment,
                onSend = model::send,
                onDiscard = model::discardCompose,
            ),
        )
        return
    }

    // Settings: background-sync interval + per-account editing.
    if (screen == Screen.SETTINGS) {
        // Back and the on-screen back arrow both write MAILBOX straight into the screen state.
        BackHandler { model.screen.value = Screen.MAILBOX }
        SettingsScreen(
            accounts = accounts,
            interval = interval,
            version = "0.4.1",
            onBack = { model.screen.value = Screen.MAILBOX },
            onInterval = model::setInterval,
            onEdit = model::editAccount,
            onAdd = model::addAccount,
            onKeepMail = model::setKeepMail,
        )
        return
    }

    // Mailbox content needs a current account; nothing is drawn until one exists.
    if (current == null) {
        // No account yet: open the account sheet.
        LaunchedEffect(Unit) { model.addAccount() }
        return
    }

    // System back closes the move picker, selection, reader or search before it exits the app.
    BackHandler(enabled = movePicker != null || selection.isSelecting || open != null || searchResults != null) {
        if (movePicker != null) model.dismissMovePicker()
        else if (selection.isSelecting) model.clearSelection()
        else if (open != null) model.closeMessage()
        else model.clearSearch()
    }

    MailboxScreen(
        ui = MailboxUi(
            accounts = accounts,
            current = current,
            folders = folders,
            folder = folder,
            messages = messages.filterNot { MessageKey(it.folder, it.uid) in hidden },
            syncing = syncing,
            banner = banner,
            search = search,
            searchResults = searchResults?.filterNot { MessageKey(it.folder, it.uid) in hidden },
            outbox = outboxCount,
            // The reader is hidden while selecting.
            reader = if (!selection.isSelecting && open != null) {
                ReaderUi(current, openMessage, openAttachments, loadImages, readerError)
            } else {
                null
            },
            hasMoreOlder = (folders.find { it.fullName == folder }?.total ?: 0) > messages.size,
            loadingOlder = loadingOlder,
            reachedStart = reachedStart,
            searchedOnServer = searchedOnServer,
            searchingServer = searchingServer,
            selected = selection.selected
                .filter { it.folder == folder }
                .map { it.uid }
                .toSet(),
            undo = undo,
            confirmPermanentCount = confirmPermanentCount,
            archiveFolder = BulkArchive.folderFor(folders, folder),
            movePicker = movePicker,
            busyMoving = busyMoving,
        ),
        actions = MailboxActions(
            onSwitch = model::switchAccount,
            onAddAccount = model::addAccount,
            onSettings = { model.screen.value = Screen.SETTINGS },
            onFolder = model::selectFolder,
            onRefresh = model::checkAll,
            onOpen = model::openMessage,
            onCompose = model::composeNew,
            onSearch = model::runSearch,
            onClearSearch = model::clearSearch,
            onDismissBanner = { model.banner.value = null },
            onLoadOlder = model::loadOlder,
            onSearchServer = model::searchOnServer,
            onLongPress = model::longPress,
            onToggleSelect = model::toggleSelect,
            onSelectAll = model::selectAllLoaded,
            onClearSelection = model::clearSelection,
            onDeleteSelected = model::requestDeleteSelected,
            onMarkSelectedRead = { model.markSelected(true) },
            onMarkSelectedUnread = { model.markSelected(false) },
            onSwipeDelete = model::swipeDelete,
            onUndo = model::undoLast,
            onArchiveSelected = model::archiveSelected,
            onOpenMovePicker = model::openMovePicker,
            onMoveSelected = model::moveSelected,
            onDismissMovePicker = model::dismissMovePicker,
            onStarSelected = model::starSelected,
            onConfirmPermanentDelete = model::confirmPermanentDelete,
            onCancelPermanentDelete = model::cancelPermanentDelete,
            reader = ReaderActions(
                onBack = model::closeMessage,
                onReply = { model.composeResponse(ComposeMode.REPLY) },
                onReplyAll = { model.composeResponse(ComposeMode.REPLY_ALL) },
                onForward = { model.composeResponse(ComposeMode.FORWARD) },
                onDelete = model::deleteOpen,
                onMove = model::moveOpen,
                onMarkUnread = model::markUnread,
                onLoadImages = { model.loadImages.value = true },
                onSaveAttachment = { att ->
                    pendingDownload = att
                    saveAttachment.launch(att.fileName)
                },
            ),
        ),
        listState = model.folderScroll,
    )
}
