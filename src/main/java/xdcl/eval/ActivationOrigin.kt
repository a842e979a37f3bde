package xdcl.eval

/**
 * Map-entity activation attribution. Source location for performed-globally activation descents
 * and actually-evaluated activation default cells.
 */
data class ActivationOrigin(
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    /** The layer stratum the attributed entity's map/list belongs to. */
    val stratum: String,
)
