package xdcl.schema.ast

import xdcl.text.Located

/** A dotted name `a.b.C`. */
data class QualifiedName(val parts: List<Identifier>, override val loc: Int, override val endLoc: Int) : Located
