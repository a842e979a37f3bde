package xdcl.eval

/** A list element that was added by an earlier layer and removed by a later one. */
data class RemovedListElement(
    val value: EffectiveValue,
    val addedByIndex: Int,
    val removedByIndex: Int
)
