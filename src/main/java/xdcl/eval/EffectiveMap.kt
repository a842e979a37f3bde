/*
 * An evaluated map whose entries keep their given order.
 */
package xdcl.eval

data class EffectiveMap(
    val entries: List<EffectiveMapEntry>,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveAssociation {
    /**
     * Only the entry values, in entry order; keys are dropped.
     */
    override val values: List<EffectiveValue?> get() = entries.map { it.value }
}
