/*
 * Combines a resolved subject, an operator and a literal into one resolved predicate.
 */
package xdcl.eval

data class ResolvedComparison(
    val subject: ResolvedPredicateSubject,
    val op: ResolvedComparisonOp,
    val value: ResolvedLiteral
) : ResolvedPredicate
