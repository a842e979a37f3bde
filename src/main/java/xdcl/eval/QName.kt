package xdcl.eval

/**
 * A (possibly) dotted name like `a.b.c`.
 * `parts` has at least one element; single-element names are unqualified references.
 *
 * The hash is computed once per instance.
 */
data class QName(val parts: List<String>) {
    /**
     * Cached at construction, so parts must not change afterwards or hashCode stops agreeing with
     * equals.
     */
    private val hash: Int = run {
        // Murmur3 32-bit finalizer over the list hash.
        var h = parts.hashCode()
        h = h xor (h ushr 16)
        h *= -0x7a143595
        h = h xor (h ushr 13)
        h *= -0x3d4d51cb
        h = h xor (h ushr 16)
        h
    }

    /**
     * Throws NoSuchElementException if parts is empty.
     */
    val last: String get() = parts.last()
    override fun toString(): String = parts.joinToString(".")
    override fun hashCode(): Int = hash
}
