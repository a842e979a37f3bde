package xdcl.text

/**
 * The token list as 2 flat parallel arrays, indexed by token position — no token
 * object at all:
 *  - [packed]: Long = [kindOrdinal (8 bits) | loc (32 bits) | length (24 bits)],
 *  - [payloads]: the optional payload of each token,
 * plus [size], the number of tokens.
 *
 * Consumers index by position and decode through the accessors.
 */
class TokenList internal constructor(
    private val packed: LongArray,
    private val payloads: Array<Any?>,
    val size: Int,
) {
    /**
     * The kind sits in the top 8 bits (56..63).
     */
    fun kindOrdinal(i: Int): Int = ((packed[i] ushr KIND_SHIFT) and 0xFF).toInt()
    fun loc(i: Int): Int = ((packed[i] ushr LOC_SHIFT) and LOC_MASK).toInt()
    fun length(i: Int): Int = (packed[i] and LENGTH_MASK).toInt()
    fun end(i: Int): Int = loc(i) + length(i)
    fun payload(i: Int): Any? = payloads[i]

    companion object {
        private const val KIND_SHIFT = 56
        private const val LOC_SHIFT = 24
        private const val LOC_MASK = 0xFFFFFFFFL
        private const val LENGTH_MASK = 0xFFFFFFL
        /**
         * Layout example: ordinal 2, loc 5, length 3 packs as (2 shl 56) or (5 shl 24) or 3, so
         * end(i) is 8. Lengths above 0xFFFFFF are truncated by the mask.
         */
        internal fun pack(ordinal: Int, loc: Int, length: Int): Long =
            (ordinal.toLong() shl KIND_SHIFT) or
                ((loc.toLong() and LOC_MASK) shl LOC_SHIFT) or
                (length.toLong() and LENGTH_MASK)
    }
}
