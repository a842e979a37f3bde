/*
 * One key-value pair of an evaluated map, with its own source span.
 */
package xdcl.eval

data class EffectiveMapEntry(
    val key: EffectiveValue,
    val value: EffectiveValue,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveNode
