package xdcl.data.ast

/** `{ properties }` with no head. */
data class AnonymousBlock(
    override val properties: List<PropertyAssignment>,
    override val loc: Int,
    override val endLoc: Int,
) : Block
