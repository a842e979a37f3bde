package xdcl.eval

import xdcl.data.ast.Value

/**
 * Callback for full body evaluation during population collection and mutation-operation body
 * re-evaluation.
 */
interface BodyEvaluator {
    /**
     * Result may be null, and evaluation errors are not part of the return value; they are
     * collected through takeErrors.
     */
    fun evaluateStandalone(value: Value, expected: ResolvedType): EffectiveValue?
    fun takeErrors(): List<EvalError>

    /** Extract a list descriptor from a value, handling cross-stratum `@prefab` references. */
    fun extractListDescriptor(value: Value, expected: ResolvedList): ListDescriptor?

    /** Extract a map descriptor from a value, handling cross-stratum `@prefab` references. */
    fun extractMapDescriptor(value: Value, expected: ResolvedMap): MapDescriptor?
}
