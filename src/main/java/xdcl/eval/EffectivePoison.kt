/*
 * A typed, located value that stands for a poison, carrying its contributors, detail, kind and
 * escapes.
 */
package xdcl.eval

data class EffectivePoison(
    val contributors: List<PoisonContributor>,
    val detail: String,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int,
    val kind: PoisonKind = PoisonKind.Precomputed,
    val escapes: List<String> = emptyList(),
) : EffectiveValue
