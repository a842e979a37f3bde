/*
 * A typed, located value wrapping one primitive value.
 */
package xdcl.eval

data class EffectivePrimitive(
    val value: PrimitiveValue,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveValue
