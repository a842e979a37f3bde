package xdcl.eval

/** Clean map layer entry. */
data class CleanMapEntry(
	override val key: EffectiveValue,
	val value: EffectiveValue,
	val provenance: ElementProvenance?,
	/** In-stratum later shadowers only (within the winning layer). */
	val overrides: List<CompositionOrigin> = emptyList(),
	/** Same-value shadows of either kind. */
	val agrees: List<CompositionOrigin> = emptyList(),
) : MapCompositionEntry
