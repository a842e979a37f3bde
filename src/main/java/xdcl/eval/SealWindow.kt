package xdcl.eval

/**
 * Self-seal exclusion window of a property's fold: positions marked in the exclusion array are left out
 * of the fold.
 */
class SealWindow(
    /** excluded[i] is true when position i is excluded; null means nothing is excluded. */
    private val excluded: BooleanArray?,
    /** Clip window of the fold. */
    val clip: FoldWindow,
    /** Verdict of the fold window. */
    val verdict: SealVerdict,
    /** Positions bounding a conflict on this property; both -1 when there is none. */
    val conflictLower: Int,
    val conflictUpper: Int
) {
    /**
     * A null array includes every position; otherwise i must lie within the array, or
     * ArrayIndexOutOfBoundsException is thrown.
     */
    fun includes(i: Int): Boolean = excluded === null || !excluded[i]

    companion object {
        /** Open window: excludes nothing and uses the open clip. */
        val OPEN = SealWindow(null, FoldWindow.OPEN, SealVerdict.CLEAN, -1, -1)
    }
}
