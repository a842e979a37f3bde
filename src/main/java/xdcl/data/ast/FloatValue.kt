package xdcl.data.ast

/** A decimal float. */
data class FloatValue(val value: Double, override val loc: Int, override val endLoc: Int) : Value
