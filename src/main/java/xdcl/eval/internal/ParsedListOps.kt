package xdcl.eval.internal

import xdcl.eval.EffectiveValue
import xdcl.eval.SeedOp

/**
 * Validated `list of T` op set the evaluator consumes for a single slot. The seed (if
 * any) is kept apart from the additive lists.
 */
internal class ParsedListOps(
    val seed: SeedOp?,
    val seedElements: List<EffectiveValue>,
    val prepend: List<EffectiveValue>,
    val append: List<EffectiveValue>,
    val remove: List<EffectiveValue>,
)
