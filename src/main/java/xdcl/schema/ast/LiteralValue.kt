package xdcl.schema.ast

import xdcl.text.Located

/** A literal written in a schema (defaults, refinement operands). */
sealed interface LiteralValue : Located

/** `true` / `false`. */
data class BoolLiteral(val value: Boolean, override val loc: Int, override val endLoc: Int) : LiteralValue

/** A decimal integer. */
data class IntLiteral(val value: Long, override val loc: Int, override val endLoc: Int) : LiteralValue

/** `digits.digits`. */
data class FloatLiteral(val value: Double, override val loc: Int, override val endLoc: Int) : LiteralValue

/** `"…"` or `r"…"`, escapes resolved. */
data class StringLiteral(val value: String, override val loc: Int, override val endLoc: Int) : LiteralValue

/** `:name`, without its colon. */
data class SymbolLiteral(val value: String, override val loc: Int, override val endLoc: Int) : LiteralValue
