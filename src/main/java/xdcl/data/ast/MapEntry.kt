package xdcl.data.ast

import xdcl.text.Located

/** One `key: value` of a map, with the doc comment written before it. */
data class MapEntry(
    val key: Value,
    val value: Value,
    val docComment: DocComment?,
    override val loc: Int,
    override val endLoc: Int,
) : Located
