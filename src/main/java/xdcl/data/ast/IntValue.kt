package xdcl.data.ast

/** A decimal integer. */
data class IntValue(val value: Long, override val loc: Int, override val endLoc: Int) : Value
