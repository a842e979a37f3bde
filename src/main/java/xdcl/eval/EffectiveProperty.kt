/*
 * A named property holding a typed value, with its provenance and name offsets.
 */
package xdcl.eval

data class EffectiveProperty(
    val name: String,
    val type: ResolvedType,
    val value: EffectiveValue,
    val provenance: Provenance,
    val nameLoc: Int,
    val nameEndLoc: Int,
) : EffectiveNode {
    override val loc: Int get() = nameLoc
    /**
     * The span covers the name through the end of the value.
     */
    override val endLoc: Int get() = value.endLoc
}
