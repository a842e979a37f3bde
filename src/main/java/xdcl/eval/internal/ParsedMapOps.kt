package xdcl.eval.internal

import xdcl.eval.EffectiveValue
import xdcl.eval.MapValueContribution
import xdcl.eval.SeedOp

/**
 * Validated `map of K to V` op set. Each `put` carries both the key and the value
 * contribution.
 */
internal class ParsedMapOps(
    val seed: SeedOp?,
    val seedEntries: List<Pair<EffectiveValue, MapValueContribution>>,
    val put: List<Pair<EffectiveValue, MapValueContribution>>,
    val removeKeys: List<EffectiveValue>,
)
