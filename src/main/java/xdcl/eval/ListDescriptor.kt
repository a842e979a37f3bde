package xdcl.eval

/**
 * One origin's parsed contribution to a list: an optional seed with its elements, plus the
 * prepend, append and remove op-blocks.
 */
data class ListDescriptor(
    val seed: SeedOp? = null,
    val seedElements: List<EffectiveValue> = emptyList(),
    val prepend: List<EffectiveValue> = emptyList(),
    val append: List<EffectiveValue> = emptyList(),
    val remove: List<EffectiveValue> = emptyList(),
    val isConfigDescriptor: Boolean = false,
)
