package xdcl.data.ast

/** `[a, b, …]`. */
data class ListValue(val elements: List<Value>, override val loc: Int, override val endLoc: Int) : Value
