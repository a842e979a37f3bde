/*
 * The sealed set of effective values, each of which carries a resolved type.
 */
package xdcl.eval

sealed interface EffectiveValue : EffectiveNode {
    val type: ResolvedType
}
