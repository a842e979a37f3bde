/*
 * Names a primitive base type narrowed by a predicate, compared by value.
 */
package xdcl.eval

data class ResolvedRefinement(
    val aliasName: QName,
    val base: ResolvedPrimitive,
    val predicate: ResolvedPredicate,
) : ResolvedType
