package xdcl.eval

/**
 * `Matches("regex")`.
 */
public data class ResolvedMatches(public val pattern: String) : ResolvedPredicate {
    /** [pattern] compiled once; not part of equality. */
    public val compiled: Regex = Regex(pattern)
}
