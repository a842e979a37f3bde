package xdcl.data.ast

/** A symbol `:name`, without its colon. */
data class SymbolValue(val value: String, override val loc: Int, override val endLoc: Int) : Value
