package xdcl.eval

/**
 * One merged container occurrence. Its [type] is the type of the wrapped
 * [contribution].
 */
data class EffectiveContainerContribution(
    val contribution: ContainerContribution,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveValue {
    /**
     * Read through on each access, so it always matches the wrapped contribution's type.
     */
    override val type: ResolvedType get() = contribution.type
}
