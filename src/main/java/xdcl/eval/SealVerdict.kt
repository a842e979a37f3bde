package xdcl.eval

/** Classification of a property's fold window. */
enum class SealVerdict {
    /** No conflict. */
    CLEAN,
    /** The window's bounds are inverted. */
    WINDOW_INVERSION,
    /** Restrictions collide on the property. */
    RESTRICT_COLLISION
}
