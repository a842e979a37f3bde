package xdcl.eval

/** A map entry that was added by an earlier layer and removed by a later one. */
data class RemovedMapEntry(
    val key: EffectiveValue,
    val addedByIndex: Int,
    val removedByIndex: Int
)
