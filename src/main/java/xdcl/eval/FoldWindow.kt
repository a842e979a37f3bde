package xdcl.eval

/**
 * The fold-window bounds of a concrete container: an optional floor and an optional lock.
 * [OPEN] = no bounds (a plain container).
 */
data class FoldWindow(
    val floorIndex: Int = -1,    // -1 = no floor
    val flooredCount: Int = 0,
    val lockIndex: Int = -1,     // -1 = not locked
    val clippedCount: Int = 0,
) {
  companion object {
    /**
     * All defaults: both indices -1 and both counts zero, so nothing bounds it.
     */
    val OPEN = FoldWindow()
  }
}
