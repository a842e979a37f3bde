/*
 * A predicate listing allowed literal values, with data-class structural equality.
 */
package xdcl.eval

data class ResolvedSetMembership(val values: List<ResolvedLiteral>) : ResolvedPredicate
