package xdcl.eval

/**
 * Structured payload carried by a diagnostic. The sealed hierarchy makes
 * the set of reportable diagnostic payloads exhaustive at the type level.
 *
 * The data is machine readable: clients can pattern-match on the variant
 * rather than re-parsing the message.
 */
sealed interface DiagnosticData {

    /**
     * A property has no single default value.
     *
     * Carries the competing [candidates], the cascade terminus ([escapes]),
     * the selector [path] that reached the terminus, the [contributors]
     * whose values disagree, and an optional [detail] hint describing why
     * the defaults were rejected.
     */
    data class ConflictingDefaults(
        val property: String,
        val candidates: List<String>,
        val escapes: List<String> = emptyList(),
        val path: List<String> = emptyList(),
        val contributors: List<PoisonContributor> = emptyList(),
        val detail: String = "",
    ) : DiagnosticData

    /**
     * A reference could not be resolved; carries its [name].
     */
    data class UnresolvedReference(val name: String) : DiagnosticData

    /**
     * A required [property] is absent from its [owner].
     */
    data class MissingProperty(val property: String, val owner: String) : DiagnosticData

    /**
     * Carries the competing [branches] of an ambiguous resolution.
     */
    data class AmbiguousBranches(val branches: List<String>) : DiagnosticData

    /**
     * Suggestions attached to other diagnostics – e.g.
     * "did you mean `'foo'` or `'bar'`?".
     */
    data class Suggestions(val suggestions: List<String>) : DiagnosticData
}
