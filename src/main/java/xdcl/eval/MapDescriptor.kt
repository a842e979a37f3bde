package xdcl.eval

/**
 * Per-governing-branch view of a map for the fold.
 *
 * [seed] is the seed op (null is a zero seed). [seedEntries] holds the entries
 * that come with the seed, [put] the entries added on top of it, and
 * [removeKeys] the keys to remove. [isConfigDescriptor] marks a configure/restrict
 * descriptor, as distinct from a rebuild descriptor.
 */
data class MapDescriptor(
    val seed: SeedOp? = null,
    val seedEntries: List<Pair<EffectiveValue, MapValueContribution>> = emptyList(),
    val put: List<Pair<EffectiveValue, MapValueContribution>> = emptyList(),
    val removeKeys: List<EffectiveValue> = emptyList(),
    val isConfigDescriptor: Boolean = false
)
