package xdcl.eval

/**
 * Result of folding one map window.
 *
 * [poisoned] marks the whole effective map as poisoned. [entries] are the
 * folded entries, [removed] the removed keys and [noopRemoves] the removes that
 * found nothing present.
 *
 * [restrictCollision] marks a collision of surviving keys at a restrict site;
 * it is kept separately from [poisoned].
 */
data class MapFoldResult(
    val poisoned: Boolean,
    val entries: List<MapFoldEntry>,
    val removed: List<RemovedMapEntry>,
    val noopRemoves: List<NoopRemove>,
    val restrictCollision: Boolean = false,
    /** The window the fold considered. Defaults to [FoldWindow.OPEN]. */
    val window: FoldWindow = FoldWindow.OPEN
) {
    companion object {
        /**
         * Poisoned with no entries and restrictCollision false, so equality still tells it apart
         * from RESTRICT_COLLISION, which is also poisoned.
         */
        val POISONED = MapFoldResult(true, emptyList(), emptyList(), emptyList(), false)
        /** Restrict-site collision of surviving keys: the whole map result is poisoned. */
        val RESTRICT_COLLISION = MapFoldResult(true, emptyList(), emptyList(), emptyList(), true)
        /**
         * Not poisoned and holding nothing; like the other shared results, it keeps the default
         * OPEN window.
         */
        val EMPTY = MapFoldResult(false, emptyList(), emptyList(), emptyList(), false)
    }
}
