package xdcl.schema.ast

import xdcl.text.Located

/** `name: Type`, `name?: Type`, `name: Type = literal`; [loc] is the start of the name. */
data class PropertyDecl(
    val name: Identifier,
    val type: TypeExpr,
    val optional: Boolean,
    val default: LiteralValue?,
    override val loc: Int,
    override val endLoc: Int,
) : Located
