package xdcl.data.ast

import xdcl.text.Located

/** `///` doc lines, coalesced into [text]. */
data class DocComment(val text: String, override val loc: Int, override val endLoc: Int) : Located
