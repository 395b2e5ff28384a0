/*
 * Builds compose drafts and picks the account each one is sent from. New drafts start from the
 * current account, or else the first one, with only its signature block as the body. Replies and
 * forwards are locked to the account that received the source message. They get recipients, a
 * prefixed subject, quoted or forwarded text and threading references. Switching From on a new
 * draft swaps the signature block in the body, which works only because signatureBlock gives the
 * same text each time it is called.
 */
package com.telvovel.ezmail.core

object ComposeRules {
    /** Where a brand-new message should come from: the account the user was last on, when it still exists. */
    fun defaultFromForNew(currentAccountId: String?, accounts: List<AccountConfig>): String {
        // With no accounts there is nothing to fall back to, so this throws; an unknown
        // currentAccountId such as "b" with accounts [a, c] gives "a".
        require(accounts.isNotEmpty()) { "no accounts" }
        return accounts.firstOrNull { it.id == currentAccountId }?.id ?: accounts.first().id
    }

    /**
     * A reply goes from the mailbox that received the message.
     * Returns the reply's From account id; throws if that mailbox is gone.
     */
    fun fromForResponse(source: SourceMessage, accounts: List<AccountConfig>): String {
        // Matches by id only with no fallback, so a reply to mail from a removed account throws
        // IllegalStateException.
        val account = accounts.firstOrNull { it.id == source.accountId }
            ?: error("The account that received this message is gone; can't reply from another mailbox.")
        return account.id
    }

    /**
     * Only NEW drafts may change From; every response mode stays on the receiving mailbox.
     */
    fun fromLocked(mode: ComposeMode): Boolean = mode != ComposeMode.NEW

    /** Switching From on an editable (new) draft swaps the signature block and re-seats the body. */
    fun switchFrom(draft: Draft, newAccountId: String, accounts: List<AccountConfig>): Draft {
        // Locked drafts and unknown target ids both return the draft unchanged.
        if (draft.fromLocked) return draft
        val next = accounts.firstOrNull { it.id == newAccountId } ?: return draft
        val current = accounts.firstOrNull { it.id == draft.fromAccountId }
        // A removed previous account counts as having no signature, so the new block is added only
        // when the body is blank.
        val oldSig = current?.signature.orEmpty()
        val newSig = next.signature
        val body = swapSignature(draft.body, oldSig, newSig)
        return draft.copy(fromAccountId = newAccountId, body = body)
    }

    /**
     * A blank signature gives no block; otherwise "Bob\n" becomes "\n\n-- \nBob", with the "-- "
     * delimiter line.
     */
    fun signatureBlock(sig: String): String =
        if (sig.isBlank()) "" else "\n\n-- \n" + sig.trimEnd()

    fun swapSignature(body: String, oldSig: String, newSig: String): String {
        val oldBlock = signatureBlock(oldSig)
        val newBlock = signatureBlock(newSig)
        return when {
            // Body still contains the old block: replace its first occurrence.
            oldBlock.isNotEmpty() && body.contains(oldBlock) -> body.replaceFirst(oldBlock, newBlock)
            // With no old block, the new one replaces the body only when it is blank, so typed
            // text never gets a signature appended.
            oldBlock.isEmpty() && body.isBlank() -> newBlock
            // User edited the signature away; leave their text alone.
            else -> body
        }
    }

    /** Plain new-mail draft: body is just the signature block. */
    fun newDraft(currentAccountId: String?, accounts: List<AccountConfig>, to: List<Address> = emptyList()): Draft {
        val fromId = defaultFromForNew(currentAccountId, accounts)
        // This lookup always finds a match, because defaultFromForNew returns an id taken from
        // this same list.
        val account = accounts.first { it.id == fromId }
        return Draft(
            mode = ComposeMode.NEW,
            fromAccountId = fromId,
            fromLocked = false,
            to = to,
            cc = emptyList(),
            subject = "",
            body = signatureBlock(account.signature),
            inReplyTo = null,
            references = emptyList(),
        )
    }

    fun responseDraft(mode: ComposeMode, src: SourceMessage, accounts: List<AccountConfig>): Draft {
        // NEW has no source message to respond to, so passing it throws IllegalArgumentException.
        require(mode != ComposeMode.NEW)
        val fromId = fromForResponse(src, accounts)
        val account = accounts.first { it.id == fromId }
        // Only the sending account's own address counts as mine; other configured accounts are
        // treated like any other recipient.
        val myEmails = setOf(account.email.lowercase())

        val to: List<Address>
        val cc: List<Address>
        when (mode) {
            ComposeMode.FORWARD -> {
                to = emptyList()
                cc = emptyList()
            }
            else -> {
                // Reply-To overrides From. If every primary address is mine, the reply goes to the
                // original To instead. REPLY_ALL adds the original To and Cc, minus my address and
                // anyone already in To, with duplicates removed ignoring case.
                val primary = if (src.replyTo.isNotEmpty()) src.replyTo else src.from
                // Replying to your own message goes to its recipients.
                to = if (primary.any { it.email.lowercase() !in myEmails }) primary else src.to
                cc = if (mode == ComposeMode.REPLY_ALL) {
                    (src.to + src.cc)
                        .filter { it.email.lowercase() !in myEmails && to.none { t -> t.email.equals(it.email, true) } }
                        .distinctBy { it.email.lowercase() }
                } else emptyList()
            }
        }

        // A subject of "aw: hi" stays "aw: hi", and "hi" becomes "Re: hi".
        val subject = prefixed(if (mode == ComposeMode.FORWARD) "Fwd: " else "Re: ", src.subject)
        val intro = if (mode == ComposeMode.FORWARD) {
            "\n\n---------- Forwarded message ----------\n" +
                "From: ${src.from.joinToString { it.display() }}\n" +
                "Date: ${src.dateText}\n" +
                "Subject: ${src.subject}\n" +
                "To: ${src.to.joinToString { it.display() }}\n\n" + src.text
        } else {
            "\n\nOn ${src.dateText}, ${src.from.firstOrNull()?.display() ?: "someone"} wrote:\n" + quote(src.text)
        }
        val body = signatureBlock(account.signature) + intro

        // References are the source's references plus its Message-ID, deduplicated and capped at
        // the last 20.
        return Draft(
            mode = mode,
            fromAccountId = fromId,
            fromLocked = true,
            to = to,
            cc = cc,
            subject = subject,
            body = body,
            inReplyTo = src.messageId,
            references = (src.references + listOfNotNull(src.messageId)).distinct().takeLast(20),
            forwardAttachmentsFrom = if (mode == ComposeMode.FORWARD) src else null,
        )
    }

    fun prefixed(prefix: String, subject: String): String {
        val s = subject.trim()
        // "Re: " gives the marker "re" with alternatives aw|sv; any other prefix, such as "Fwd: "
        // → "fwd", gets fw|wg. A match needs the marker, optional spaces and a colon at the start,
        // so "FW: x" is returned trimmed and not prefixed again.
        val marker = prefix.trim().removeSuffix(":").lowercase()
        // Already carries a reply/forward marker, including common localized ones.
        val known = Regex("^(${Regex.escape(marker)}|" +
            (if (marker == "re") "aw|sv" else "fw|wg") + """)\s*:""",
            RegexOption.IGNORE_CASE)
        if (known.containsMatchIn(s)) return s
        return prefix + s
    }

    /**
     * Text is trimmed at the end, and empty text becomes the single line "> ". Lines that are
     * already quoted get only ">", so they read ">> ".
     */
    fun quote(text: String): String =
        text.trimEnd().lines().joinToString("\n") { if (it.startsWith(">")) ">$it" else "> $it" }
}
