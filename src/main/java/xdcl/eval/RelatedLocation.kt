package xdcl.eval

/** Secondary source location, with a message, attached to a diagnostic. */
data class RelatedLocation(
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val message: String,
)
