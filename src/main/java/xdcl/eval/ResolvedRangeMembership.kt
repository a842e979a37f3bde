package xdcl.eval

/**
 * Range predicate: [subject] lies between [lo] and [hi].
 */
public data class ResolvedRangeMembership(
    val subject: ResolvedPredicateSubject,
    val lo: ResolvedLiteral,
    val hi: ResolvedLiteral,
) : ResolvedPredicate
