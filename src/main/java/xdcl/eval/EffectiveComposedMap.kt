package xdcl.eval

/**
 * Map composition accumulator. [entries] are the composed map entries;
 * [removed] the REMOVE records; [type] the resolved map type.
 */
data class EffectiveComposedMap(
    val entries: List<MapCompositionEntry>,
    val removed: List<RemovedEntry>,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int,
    override val windowClip: WindowClip? = null,
    override val configWroteRemove: Boolean = false,
    override val configRemoveLoc: Int = -1,
    override val configRemoveEndLoc: Int = -1,
) : EffectiveComposition, EffectiveAssociation {
    /**
     * Any entry that is not a CleanMapEntry yields null, so the list always has one slot per entry
     * and indexes stay aligned with entries.
     */
    override val values: List<EffectiveValue?> get() = entries.map { (it as? CleanMapEntry)?.value }
}
