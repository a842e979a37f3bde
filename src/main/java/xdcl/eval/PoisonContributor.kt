package xdcl.eval

/**
 * One contributing datum of a poisoned cell. It identifies a conflicting peer so
 * a diagnostic can name both ends of the collision. [documentName] and the
 * offsets [loc]/[endLoc] are optional; [loc] and [endLoc] are `-1` when unknown.
 * [valueLiteral] is the rendered literal when the peer is itself a literal.
 */
data class PoisonContributor(
    val label: String,
    val documentName: String? = null,
    val loc: Int = -1,
    val endLoc: Int = -1,
    val valueLiteral: String? = null,
)
