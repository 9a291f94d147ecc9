package dev.melvito.vod.js

import dev.melvito.vod.Web
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

/**
 * The drpy HTML helpers the scripts call. A rule is "selector&&selector&&...&&Value": each selector
 * looks inside the previous matches, "sel:eq(n)" keeps the n-th match (negative: from the end), and
 * Value is Text, Html (outer) or an attribute name; "a||b" tries b when a finds nothing. A bad rule
 * finds nothing.
 */
object DrpyHtml {
    private val EQ = Regex("""(.*?):eq\((-?\d+)\)""")

    /** The first match's value, or "". */
    fun pdfh(html: String, rule: String): String =
        rule.split("||").firstNotNullOfOrNull { one ->
            val parts = one.split("&&").map { it.trim() }
            val value = parts.last()
            val valued = parts.size > 1 || value == "Text" || value == "Html"
            val chain = if (valued) parts.dropLast(1) else parts
            select(html, chain).firstOrNull()?.let { value(it, if (valued) value else "Text") }?.takeIf { it.isNotEmpty() }
        }.orEmpty()

    /** [pdfh] resolved against [baseUrl] as a URL. */
    fun pd(html: String, rule: String, baseUrl: String): String =
        pdfh(html, rule).let { v -> Web.absolute(baseUrl, v).ifEmpty { v } }

    /** The outer HTML of every match. */
    fun pdfa(html: String, rule: String): List<String> = select(html, rule.split("&&").map { it.trim() }).map { it.outerHtml() }

    /** For every match of [rule]: its [textRule] value, "$", its [urlRule] value as a URL. */
    fun pdfl(html: String, rule: String, textRule: String, urlRule: String, baseUrl: String): List<String> =
        pdfa(html, rule).map { pdfh(it, textRule) + "$" + pd(it, urlRule, baseUrl) }

    private fun select(html: String, chain: List<String>): List<Element> = runCatching {
        chain.filter { it.isNotEmpty() }.fold(listOf<Element>(Jsoup.parse(html))) { found, step ->
            val eq = EQ.matchEntire(step)
            val all = Elements(found.flatMap { it.select(eq?.groupValues?.get(1) ?: step) }.distinct())
            if (eq == null) all else {
                val n = eq.groupValues[2].toInt()
                listOfNotNull(all.getOrNull(if (n < 0) all.size + n else n))
            }
        }
    }.getOrDefault(emptyList())

    private fun value(e: Element, name: String): String = when (name) {
        "Text" -> e.text().trim()
        "Html" -> e.outerHtml()
        else -> e.attr(name).trim()
    }
}
