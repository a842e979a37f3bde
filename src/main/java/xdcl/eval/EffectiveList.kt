/*
 * An evaluated list with its resolved type and source span.
 */
package xdcl.eval

data class EffectiveList(
    val elements: List<EffectiveValue>,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveSequence {
    /**
     * Sequence view: the elements as given, in order.
     */
    override val values: List<EffectiveValue> get() = elements
}
