package xdcl.eval

/**
 * The composed result of folding a list cell's descriptors: the resulting elements, the removed
 * elements, the removes that matched nothing, and whether the cell is poisoned.
 */
data class ListFoldResult(
    val poisoned: Boolean,
    val elements: List<ListElement>,
    val removed: List<RemovedListElement>,
    val noopRemoves: List<NoopRemove>,
    /** Whether the fold ended in a restrict collision. */
    val restrictCollision: Boolean = false,
    val window: FoldWindow = FoldWindow.OPEN,
) {
    companion object {
        /**
         * Poisoned result with no elements, removals or no-op removes; RESTRICT_COLLISION copies
         * it, so changes here carry over.
         */
        val POISONED = ListFoldResult(
            poisoned = true,
            elements = emptyList(),
            removed = emptyList(),
            noopRemoves = emptyList(),
        )

        /** `POISONED` with the restrict-collision flag set. */
        val RESTRICT_COLLISION = POISONED.copy(restrictCollision = true)

        /**
         * Unpoisoned result in which nothing was kept, removed or left unmatched; window stays
         * OPEN.
         */
        val EMPTY = ListFoldResult(
            poisoned = false,
            elements = emptyList(),
            removed = emptyList(),
            noopRemoves = emptyList(),
        )
    }
}
