package com.telvovel.ezmail.data

import com.telvovel.ezmail.core.Address
import com.telvovel.ezmail.core.HeaderInfo

// Copy of the header under a new folder/uid, with the body fields cleared
fun MessageEntity.headerCopy(folder: String, uid: Long): MessageEntity = copy(
    folder = folder, uid = uid,
    // body columns reset
    textBody = null, htmlBody = null, bodyLoaded = false,
)

/**
 * Reply-to, snippet, threading and body fields keep their defaults, so the entity starts with
 * bodyLoaded false.
 */
fun HeaderInfo.toEntity(folder: String) = MessageEntity(
    folder = folder, uid = uid, messageId = messageId,
    fromAddr = Address.encode(from), toAddr = Address.encode(to), ccAddr = Address.encode(cc),
    subject = subject, dateMs = dateMs,
    seen = seen, flagged = flagged, answered = answered,
    hasAttachments = hasAttachments,
)
