/*
 * A record value: its properties, active extensions, type, name offsets and whole-value offsets.
 */
package xdcl.eval

data class EffectiveRecord(
    val properties: List<EffectiveProperty>,
    val activeExtensions: List<EffectiveExtension>,
    override val type: ResolvedType,
    val nameLoc: Int,
    val nameEndLoc: Int,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveValue
