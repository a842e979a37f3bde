package xdcl.eval

/** Where a collection composition / entity merge contribution originated. */
sealed interface CompositionOrigin {
    /** `~`-seed or explicit structured config value (below every layer). */
    data object Config : CompositionOrigin

    /** A non-self contribution from document [documentName] at layer [stratum]; record order = [rank]. */
    data class Contribution(
        val documentName: String,
        val stratum: String,
        val rank: Int,
        /** Resolved scope (null when no merge scopes declared). */
        val scope: ScopeKey? = null,
        /** Source location of the contributing instance or definition. */
        val loc: Int = -1,
        val endLoc: Int = -1,
        /** @prefab template name that produced this element (null for direct). */
        val prefab: String? = null,
    ) : CompositionOrigin
}
