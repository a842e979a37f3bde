package xdcl.eval

/**
 * Activation origins default to an empty list when none are supplied.
 */
data class EffectiveExtension(
    val rootName: String,
    val record: EffectiveRecord,
    val nameLoc: Int,
    val nameEndLoc: Int,
    val activationOrigins: List<ActivationOrigin> = emptyList(),
) : EffectiveNode {
    // The span runs from the extension's name to the end of its record.
    override val loc: Int get() = nameLoc
    override val endLoc: Int get() = record.endLoc
}
