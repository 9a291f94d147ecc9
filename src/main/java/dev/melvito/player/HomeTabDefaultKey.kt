package dev.melvito.player

private object HomeTabDefaultKey : (Any) -> Any? {
    /**
     * Gives null for every item, whatever the item holds.
     */
    override fun invoke(p1: Any): Any? = null
}
