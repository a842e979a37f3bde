package xdcl.eval

/**
 * List composition accumulator. [elements] are the composed list elements;
 * [removed] the REMOVE records; [type] the resolved list type.
 */
data class EffectiveComposedList(
    val elements: List<CompositionElement>,
    val removed: List<RemovedElement>,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int,
    override val windowClip: WindowClip? = null,
    override val configWroteRemove: Boolean = false,
    override val configRemoveLoc: Int = -1,
    override val configRemoveEndLoc: Int = -1,
) : EffectiveComposition, EffectiveSequence {
    /**
     * Rebuilt on every read, one value per element in element order; REMOVE records in removed
     * contribute nothing here.
     */
    override val values: List<EffectiveValue> get() = elements.map { it.value }
}
