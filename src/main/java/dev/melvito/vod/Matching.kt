/*
 * Reduces show titles to comparable keys and finds matching episodes between lines. A key is built
 * in steps: NFKC and lower case, bracketed annotations dropped or unwrapped, trailing annotations
 * stripped repeatedly, season markers rewritten as s plus a number, then only letters and digits
 * kept. Episode matching tries episode numbers first, then plain-text equality, then the same
 * position.
 */
package dev.melvito.vod

import java.text.Normalizer
import java.util.Locale

/** Title and episode matching across sites. Keys are persisted: keep [showKey] stable. */
object Matching {
    private val BRACKETS = Regex("""[(\[（【《「]([^)\]）】》」]*)[)\]）】》」]""")
    private val NOTE = Regex(
        """(19|20)\d\d|\d{3,4}p|[248]k|hd|bd|tc|ts|uhd|hdr|蓝光|高清|超清|标清|国语|粤语|英语|日语|中字|双语|字幕|完结|全集|""" +
            """更新.*|连载.*|全\s*\d+\s*[集话期]|\d+\s*集全|[国粤英日]语版|未删减版?|正片|预告""",
    )
    /**
     * A note counts as trailing only after separators or directly after a Han character.
     */
    private val TRAILING = Regex("""(?:[\s\-_.·]+|(?<=\p{IsHan}))(?:${NOTE.pattern})$""")
    private val SEASON = Regex("""第\s*([0-9零〇一二两三四五六七八九十]+)\s*[季部]|\bseason\s*(\d+)|\bs(\d{1,2})\b""")
    private const val NUMERALS = "零一二三四五六七八九"

    /** A canonical show identity: NFKC, lower case, annotations (year, quality, language, progress) and punctuation dropped. */
    fun showKey(title: String): String {
        var s = Normalizer.normalize(title, Normalizer.Form.NFKC).lowercase(Locale.ROOT).trim()
        // A bracket holding only a note is removed, e.g. "(2019)"; any other bracket keeps its
        // text without the brackets.
        s = BRACKETS.replace(s) { if (NOTE.matches(it.groupValues[1].trim())) " " else " ${it.groupValues[1]} " }
        // Each pass strips one trailing note, e.g. "x 1080p 国语" then "x 1080p" then "x"; it stops
        // when nothing changes or when the cut would leave nothing, so a title that is only a note
        // keeps it.
        while (true) {
            val cut = TRAILING.replace(s.trim(), "")
            if (cut == s.trim() || cut.isBlank()) break
            s = cut
        }
        // "第二季", "season 2" and "s2" all become "s2"; an unreadable numeral leaves the match
        // unchanged.
        s = SEASON.replace(s) { m ->
            val n = m.groupValues.drop(1).firstOrNull { it.isNotEmpty() }?.let { number(it) }
            if (n == null) m.value else "s$n"
        }
        return s.filter { it.isLetterOrDigit() }
    }

    /**
     * An empty key never matches, even another empty key.
     */
    fun sameShow(a: String, b: String): Boolean = showKey(a).let { it.isNotEmpty() && it == showKey(b) }

    /** The index in [titles] of the episode that [title] (at [index] of a line of [count]) stands for, or null. */
    fun episodeIndex(title: String, index: Int, count: Int, titles: List<String>): Int? {
        if (titles.isEmpty()) return null
        episode(title)?.let { n -> titles.indexOfFirst { episode(it) == n }.takeIf { it >= 0 }?.let { return it } }
        val plain = plain(title)
        if (plain.isNotEmpty()) titles.indexOfFirst { plain(it) == plain }.takeIf { it >= 0 }?.let { return it }
        // Position is trusted only when both lines have the same number of episodes.
        if (titles.size == count && index in titles.indices) return index
        return null
    }

    /**
     * Tried in order; the last takes a title's single run of one to four digits.
     */
    private val EPISODE = listOf(
        Regex("""第\s*([0-9零〇一二两三四五六七八九十百]+)\s*[集话話回期]"""),
        Regex("""\bs\d{1,2}\s*e(\d{1,4})\b"""),
        Regex("""\bep(?:isode)?\.?\s*(\d{1,4})\b"""),
        Regex("""^\D*?(\d{1,4})\D*$"""),
    )

    private fun episode(title: String): Int? {
        val s = Normalizer.normalize(title, Normalizer.Form.NFKC).lowercase(Locale.ROOT)
        return EPISODE.firstNotNullOfOrNull { it.find(s)?.groupValues?.get(1) }?.let { number(it) }
    }

    private fun plain(title: String) =
        Normalizer.normalize(title, Normalizer.Form.NFKC).lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    /** Arabic or Chinese numerals (up to the hundreds) as an int. */
    private fun number(text: String): Int? {
        text.toIntOrNull()?.let { return it }
        var total = 0
        var digit = 0
        // For example "二十三": 二 sets digit 2, 十 adds 20, 三 sets digit 3, giving 23; a bare "十"
        // gives 10; any other character gives null.
        for (c in text.replace('两', '二').replace('〇', '零')) {
            when (c) {
                '百' -> { total += maxOf(digit, 1) * 100; digit = 0 }
                '十' -> { total += maxOf(digit, 1) * 10; digit = 0 }
                else -> digit = NUMERALS.indexOf(c).takeIf { it >= 0 } ?: return null
            }
        }
        return total + digit
    }
}
