package xdcl.eval

/**
 * Result of evaluating a configuration. Holds the root effective definition (null when none could
 * be produced) and every error collected during evaluation.
 *
 * @property errors fatal diagnostics collected during evaluation.
 * @property warnings non-fatal diagnostics, surfaced to the caller beside [errors].
 */
data class EvaluationResult(
    val definition: EffectiveDefinition?,
    val errors: List<EvalError>,
    val warnings: List<EvalWarning> = emptyList(),
)
