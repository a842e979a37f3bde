package xdcl.eval

/**
 * Evaluation error carrying a location and a message. Only the offset [loc] is stored, not line/col.
 */
public data class EvalError(
    val loc: Int,
    val documentName: String,
    val message: String,
    val endLoc: Int = loc,
    val code: String? = null,
    val related: List<RelatedLocation> = emptyList(),
    val data: DiagnosticData? = null,
)

/**
 * Contributors without a document name are skipped, so the result may be shorter than the input or
 * empty.
 */
fun relatedLocations(contributors: List<PoisonContributor>): List<RelatedLocation> =
  contributors.mapNotNull { c ->
    c.documentName?.let { doc -> RelatedLocation(doc, c.loc, c.endLoc, "conflicting default '${c.label}'") }
  }
