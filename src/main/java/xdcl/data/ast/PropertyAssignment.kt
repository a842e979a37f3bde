package xdcl.data.ast

import xdcl.text.Located

/** `name = value` inside a block. */
data class PropertyAssignment(
    val name: Identifier,
    val value: Value,
    override val loc: Int,
    override val endLoc: Int,
) : Located
