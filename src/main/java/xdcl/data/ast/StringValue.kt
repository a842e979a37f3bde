package xdcl.data.ast

/** A string literal, escapes resolved. */
data class StringValue(val value: String, override val loc: Int, override val endLoc: Int) : Value
