package xdcl.eval

/**
 * Records a remove whose [target] matched no accumulated entry at its
 * point in the fold, contributing nothing.
 */
data class NoopRemove(
    val removerIndex: Int,
    val target: EffectiveValue,
)
