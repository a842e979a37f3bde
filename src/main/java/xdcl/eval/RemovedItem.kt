package xdcl.eval

/** An item that was added by one origin and removed by another. */
data class RemovedItem(
    val display: String,
    val removedBy: CompositionOrigin,
    val addedBy: CompositionOrigin
)
