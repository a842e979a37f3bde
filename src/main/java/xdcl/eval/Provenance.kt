package xdcl.eval

/**
 * Where a resolved value came from: one of SchemaDefault / UserDefault / Config / Composed /
 * Prefab.
 */
sealed interface Provenance {
    /** Baseline declared by the schema. */
    data object SchemaDefault : Provenance

    /**
     * User-authored defaults entry.
     *
     * [source] is the scope key of the entry; [documentName] is the document the entry
     * textually lives in; [loc]/[endLoc] span it in that document.
     */
    data class UserDefault(
        val source: ScopeKey,
        val documentName: String,
        val loc: Int,
        val endLoc: Int,
        val stratum: String,
    ) : Provenance

    /** Value assigned explicitly by a `Config` block. */
    data object Config : Provenance

    /** Contribution whose leaves carry mixed provenance. */
    data object Composed : Provenance

    /**
     * Prefab contribution. [name] is the prefab's name; [source] is the scope key and
     * [documentName] the document it lives in; [loc]/[endLoc] span it in that document.
     * [stratum] is the stratum the prefab contributed from.
     */
    data class Prefab(
        val name: String,
        val source: ScopeKey,
        val documentName: String,
        val loc: Int,
        val endLoc: Int,
        val stratum: String,
    ) : Provenance
}
