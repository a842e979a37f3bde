package xdcl.eval

/** A composed list element together with the origin and op that contributed it. */
data class ListElement(
    val value: EffectiveValue,
    val originIndex: Int,
    val op: ListFoldOp,
)
