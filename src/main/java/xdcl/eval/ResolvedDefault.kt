package xdcl.eval

/**
 * Defaults cell holding a resolved default value and where it came from.
 */
data class ResolvedDefault(
    val value: EffectiveValue,
    val source: ScopeKey,
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val stratum: String,
    val prefab: String? = null
) : DefaultsCell
