package dev.melvito.vod.js

/** A site rule returned nothing at all: the site is silent, not broken or offline. */
class EmptyRuleOutput : RuntimeException("rule returned no output")
