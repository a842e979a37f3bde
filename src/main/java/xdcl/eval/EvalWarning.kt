package xdcl.eval

/**
 * A non-fatal diagnostic produced during evaluation — the advisory sibling to
 * [EvalError]. A warning is collected on the [EvaluationResult] alongside any errors.
 *
 * @property loc offset of the construct the warning refers to — the start of its primary source
 * range.
 * @property endLoc end of the primary source range. Defaults to [loc] (an empty range at the
 * offset).
 * @property documentName source document name, for attributing an imported-document warning to
 * its origin.
 * @property message human-readable description of the warning.
 * @property code machine-matchable diagnostic code, or null when none is assigned.
 * @property related the other source ranges this warning spans. Defaults to empty.
 */
data class EvalWarning(
    val loc: Int,
    val documentName: String,
    val message: String,
    val endLoc: Int = loc,
    val code: String? = null,
    val related: List<RelatedLocation> = emptyList(),
)
