package xdcl.data.ast

/** `Head { properties }`; a head of several names is written `A & B`. */
data class NamedBlock(
    val head: List<Identifier>,
    override val properties: List<PropertyAssignment>,
    override val loc: Int,
    override val endLoc: Int,
) : Block {
    /** The head's only name, or null for a head of several names. */
    val simpleName: Identifier? get() = head.singleOrNull()
}
