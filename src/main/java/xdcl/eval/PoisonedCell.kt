package xdcl.eval

/**
 * A cell that became poisoned: carries the conflicting contributors' provenance
 * so a diagnostic can name both sides.
 */
data class PoisonedCell(
    val property: String,
    val contributors: List<PoisonContributor>,
    val detail: String,
    val stratum: String? = null, // the emitting stratum, if any
) : DefaultsCell
