package xdcl.eval

/**
 * One map entry that is poisoned while the rest of the composition's entries
 * may stay good. [key] is the evaluated key. [kind] carries the provenance of
 * the poison; [escapes] carries any sub-position escapes under the entry. Both
 * are defaulted.
 */
data class PoisonedMapEntry(
    override val key: EffectiveValue,
    val contributors: List<PoisonContributor>,
    val detail: String,
    val kind: PoisonKind = PoisonKind.Precomputed,
    val escapes: List<String> = emptyList(),
) : MapCompositionEntry
