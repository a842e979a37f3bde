package xdcl.schema.ast

import xdcl.text.Located

/** A name as written, with its span. */
data class Identifier(val name: String, override val loc: Int, override val endLoc: Int) : Located
