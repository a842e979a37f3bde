package xdcl.data.ast

/** `true` or `false`. */
data class BoolValue(val value: Boolean, override val loc: Int, override val endLoc: Int) : Value
