/*
 * Pairs an optional floor origin and an optional lock origin, each with its own unobserved count,
 * below and above.
 */
package xdcl.eval

data class WindowClip(
    val floorOrigin: CompositionOrigin?,
    val unobservedBelow: Int,
    val lockOrigin: CompositionOrigin?,
    val unobservedAbove: Int,
)
