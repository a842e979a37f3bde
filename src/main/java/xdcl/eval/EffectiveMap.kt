package xdcl.eval

data class EffectiveMap(
    val entries: List<EffectiveMapEntry>,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveValue
