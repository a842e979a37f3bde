/*
 * Appends tokens into parallel packed-long and payload arrays, growing both together, then wraps
 * the filled prefix in a TokenList.
 */
package xdcl.text

/** Builds a [TokenList] by appending one token at a time (growable arrays). */
class TokenListBuilder(initialCapacity: Int) {
    /**
     * The floor of 16 keeps capacity nonzero, so doubling when full always adds room.
     */
    private var packed = LongArray(initialCapacity.coerceAtLeast(16))
    private var payloads = arrayOfNulls<Any?>(initialCapacity.coerceAtLeast(16))
    private var n = 0

    fun add(ordinal: Int, loc: Int, length: Int, payload: Any? = null) {
        if (n == packed.size) {
            packed = packed.copyOf(n * 2)
            payloads = payloads.copyOf(n * 2)
        }
        packed[n] = TokenList.pack(ordinal, loc, length)
        payloads[n] = payload
        n++
    }

    fun build(): TokenList = TokenList(packed, payloads, n)
}
