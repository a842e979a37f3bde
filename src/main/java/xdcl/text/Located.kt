package xdcl.text

/**
 * Common location contract for nodes that occupy a source range.
 *
 * `loc` is the zero-based UTF-16 code-unit index where the node starts.
 * `endLoc` is exclusive, giving the half-open range `[loc, endLoc)`.
 */
interface Located {
    val loc: Int
    /**
     * Exclusive: an empty node has endLoc == loc, and the length is endLoc - loc.
     */
    val endLoc: Int
}
