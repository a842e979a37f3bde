package xdcl.data.ast

/** A bare name in value position. */
data class IdentifierValue(val name: String, override val loc: Int, override val endLoc: Int) : Value
