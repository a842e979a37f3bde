package xdcl.eval

// Common supertype of effective-tree nodes, each carrying its source span.
sealed interface EffectiveNode {
    /**
     * Implementations must share this module and package, since the interface is sealed.
     */
    val loc: Int
    val endLoc: Int
}
