package dev.melvito.vod

/**
 * One configured source. [ext] carries the kind's payload: for JAR "jar\nclass\next", for JS
 * "runtime\nrule", for NAS the share id, for BILI its rule document (URL or JSON text).
 */
data class Site(
    val key: String,
    val name: String,
    val api: String,
    val searchable: Boolean,
    val issue: SiteIssue?,
    val kind: SiteKind,
    val ext: String,
)

/** Engine family of a site. The names are persisted in ids: keep them. */
enum class SiteKind { CMS, JS, JAR, BILI, NAS }

/** Why a listed site cannot be used. */
enum class SiteIssue { PLUGIN, KEY, ADDRESS, RULE, FORM, EXT, TYPE }

/** True when the site's engine is driven by a rule document named (or held) by its ext. */
val Site.usesRuleFile: Boolean get() = kind == SiteKind.BILI
