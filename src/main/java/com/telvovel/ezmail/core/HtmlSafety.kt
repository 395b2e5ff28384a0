package com.telvovel.ezmail.core

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.safety.Cleaner
import org.jsoup.safety.Safelist

/**
 * Untrusted-HTML handling for the message view.
 *
 * Layers:
 *  1. [sanitize] strips scripts/objects/frames/forms and unsafe URL schemes with a relaxed allow-list
 *     (keeps layout: tables, styles, fonts, colors, cids), drops remote-image `src` and heuristic
 *     trackers unless the user opted in.
 *  2. The returned fragment is wrapped by [page] in a document whose CSP forbids all scripts and
 *     network unless remote images were allowed.
 */
object HtmlSafety {

    /** Relaxed mail-client safelist plus font/center/style/dir. */
    private val safelist: Safelist = Safelist.relaxed()
        .addTags("center", "font", "hr", "span", "div", "small",
            "big", "s", "strike", "tt", "thead", "tbody", "tfoot")
        .addAttributes(":all", "style", "align", "valign", "width", "height", "bgcolor", "color", "dir", "class")
        .addAttributes("font", "face", "size")
        .addAttributes("table", "border", "cellpadding", "cellspacing")
        .addAttributes("td", "colspan", "rowspan", "nowrap")
        .addAttributes("img", "src", "alt", "title", "width", "height")
        .addProtocols("img", "src", "http", "https", "cid", "data")
        .addProtocols("a", "href", "http", "https", "mailto", "tel")
        .preserveRelativeLinks(false)

    /** Inline CSS that can fetch remote content or run script. */
    private val CSS_URL = Regex("""url\s*\([^)]*\)""", RegexOption.IGNORE_CASE)
    private val CSS_BAD = Regex("""(expression\s*\(|behavior\s*:|-moz-binding|@import)""", RegexOption.IGNORE_CASE)

    /**
     * Sanitizes [html]. [inlineImages] maps content-id to a base64 image data URI; remote schemes
     * are removed unless [allowRemoteImages] is true.
     */
    fun sanitize(html: String, allowRemoteImages: Boolean, inlineImages: Map<String, String> = emptyMap()): SafeHtml {
        val doc: Document = Jsoup.parse(html)
        val cleaned = Cleaner(safelist).clean(doc)
        var blocked = 0

        // <img> handling: resolve cids, drop/placeholder remote, drop tracking pixels.
        for (img in cleaned.select("img")) {
            val src = img.attr("src").trim()
            when {
                src.startsWith("cid:", ignoreCase = true) -> {
                    val cid = src.substring(4).trim('<', '>', ' ')
                    val data = inlineImages[cid]
                    if (data != null && data.startsWith("data:image/")) img.attr("src", data)
                    else {
                        img.removeAttr("src")
                        val alt = img.attr("alt").ifBlank { "[image]" }
                        img.attr("alt", alt)
                    }
                }
                src.startsWith("data:", ignoreCase = true) ->
                    if (!src.startsWith("data:image/", ignoreCase = true)) img.removeAttr("src")
                src.startsWith("http", ignoreCase = true) ->
                    if (!allowRemoteImages) {
                        blocked++
                        img.removeAttr("src")
                        if (img.attr("alt").isBlank()) img.attr("alt", "[image blocked]")
                        // Heuristic tracker: 1–2px remote image.
                        val w = img.attr("width").toIntOrNull(); val h = img.attr("height").toIntOrNull()
                        if ((w != null && w <= 2) || (h != null && h <= 2)) img.remove()
                    }
                else -> img.removeAttr("src")
            }
        }

        // Inline styles: drop dangerous CSS, neutralize remote url()s.
        for (el in cleaned.select("[style]")) {
            val n = cleanStyle(el, allowRemoteImages)
            if (n == true) blocked += 1
        }
        for (el in cleaned.select("[background]")) { el.removeAttr("background"); blocked++ }

        // Links: safe rel.
        for (a in cleaned.select("a[href]")) a.attr("rel", "noopener noreferrer nofollow")

        cleaned.outputSettings().prettyPrint(false)
        val frag = cleaned.body().html()
        return SafeHtml(frag, blocked)
    }

    /**
     * Removes dangerous CSS from an element's style; returns whether a url() was neutralized,
     * or null when the whole style was dropped.
     */
    private fun cleanStyle(el: Element, allowRemote: Boolean): Boolean? {
        val style = el.attr("style")
        if (CSS_BAD.containsMatchIn(style)) { el.removeAttr("style"); return null }
        var replaced = false
        if (CSS_URL.containsMatchIn(style)) {
            el.attr("style", CSS_URL.replace(style) { m ->
                val v = m.value.substringAfter('(').substringBeforeLast(')').trim('\'', '"', ' ')
                if (allowRemote && v.startsWith("https://", ignoreCase = true)) m.value else { replaced = true; "none" }
            })
        }
        return replaced
    }

    /** A plain-text version for reply quoting / fallback display. */
    fun toPlainText(html: String): String {
        val doc = Jsoup.parse(html)
        doc.select("br").before("\\n")
        doc.select("p").before("\\n\\n")
        return doc.text()
            .replace("\\n", "\n")
            .lines().joinToString("\n") { it.trim() }
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
    }

    /** Wraps a sanitized fragment in a document with a CSP that blocks scripts/network by default;
     *  remote images are only allowed when [allowRemoteImages] is true. */
    fun page(body: String, allowRemoteImages: Boolean, dark: Boolean): String {
        val bg = if (dark) "#111;color:#e5e5e5" else "#fff;color:#111"
        val csp = "default-src 'none'; " +
            (if (allowRemoteImages) "img-src data: https: http:; " else "img-src data:; ") +
            "style-src 'unsafe-inline'; font-src data:;"
        return """<!doctype html><html><head><meta charset="utf-8"><meta http-equiv="Content-Security-Policy" content="$csp"><meta name="viewport" content="width=device-width, initial-scale=1"><style>body{margin:12px;font-family:sans-serif;word-wrap:break-word;background:$bg;}img{max-width:100%;height:auto}table{max-width:100%}a{color:#2563eb}</style></head><body>$body</body></html>"""
    }
}
