package xdcl.eval

/** A folded map entry: its [key] and the folded [value]. */
data class MapFoldEntry(
    val key: EffectiveValue,
    val value: MapValueFold
)
