package xdcl.eval

/** One value-type branch of a defaults union, with the scope and document location that declared it. */
data class UnionCell(
    val branch: ResolvedType,
    /** Scalar default of the branch, if any. */
    val scalarValue: EffectiveValue?,
    /** Scope that declared the branch. */
    val source: ScopeKey,
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    /** Stratum of the branch's origin. */
    val stratum: String,
    val prefab: String? = null
) : DefaultsCell
