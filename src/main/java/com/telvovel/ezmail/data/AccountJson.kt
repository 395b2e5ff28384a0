/*
 * Converts the account list to and from a JSON array string, with one object per AccountConfig and
 * each server nested as a host, port and "sec" object. encode passes every entry through obj, and
 * decode reverses it through from, so both must use the same short keys such as "name", "sig" and
 * "keep". Enums are stored by their name text.
 */
package com.telvovel.ezmail.data

import com.telvovel.ezmail.core.AccountConfig
import com.telvovel.ezmail.core.KeepMail
import com.telvovel.ezmail.core.Presets
import com.telvovel.ezmail.core.Security
import com.telvovel.ezmail.core.ServerConfig
import org.json.JSONArray
import org.json.JSONObject

/** JSON (de)serialization for account configs. */
object AccountJson {
    fun encode(list: List<AccountConfig>): String {
        val arr = JSONArray()
        for (a in list) arr.put(obj(a))
        return arr.toString()
    }

    /**
     * Null or blank input gives an empty list. Otherwise malformed JSON, a missing required key or
     * an unknown enum name throws, so one bad entry fails the whole decode.
     */
    fun decode(s: String?): List<AccountConfig> {
        if (s.isNullOrBlank()) return emptyList()
        val arr = JSONArray(s)
        return (0 until arr.length()).map { from(arr.getJSONObject(it)) }
    }

    private fun serverToJson(s: ServerConfig) =
        JSONObject().put("host", s.host).put("port", s.port).put("sec", s.security.name)

    private fun serverFromJson(o: JSONObject) =
        ServerConfig(o.getString("host"), o.getInt("port"), Security.valueOf(o.getString("sec")))

    private fun obj(a: AccountConfig) = JSONObject()
        .put("id", a.id)
        .put("label", a.label)
        .put("name", a.displayName)
        .put("email", a.email)
        .put("user", a.username)
        .put("imap", serverToJson(a.imap))
        .put("smtp", serverToJson(a.smtp))
        .put("color", a.color)
        .put("sig", a.signature)
        .put("replyTo", a.replyTo)
        .put("preset", a.presetId)
        .put("keep", a.keepMail.name)

    /**
     * Only name, sig, replyTo and preset may be absent: optString gives an empty string for the
     * first three, and preset falls back to Presets.MANUAL. id, label, email, user, both servers
     * and color are required.
     */
    private fun from(o: JSONObject) = AccountConfig(
        id = o.getString("id"),
        label = o.getString("label"),
        displayName = o.optString("name"),
        email = o.getString("email"),
        username = o.getString("user"),
        imap = serverFromJson(o.getJSONObject("imap")),
        smtp = serverFromJson(o.getJSONObject("smtp")),
        color = o.getLong("color"),
        signature = o.optString("sig"),
        replyTo = o.optString("replyTo"),
        presetId = o.optString("preset", Presets.MANUAL),
        // Entries saved without "keep" fall back to KeepMail's default.
        keepMail = KeepMail.ofName(if (o.has("keep")) o.getString("keep") else null),
    )
}
