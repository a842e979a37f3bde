package xdcl.data.ast

/** `[k: v, …]`; `[:]` is the empty map. */
data class MapValue(val entries: List<MapEntry>, override val loc: Int, override val endLoc: Int) : Value
