/*
 * Ties a key to its contribution, origin index and seed flag.
 */
package xdcl.eval

internal data class Mention(
    val key: EffectiveValue,
    val contribution: MapValueContribution,
    val originIndex: Int,
    val fromSeed: Boolean,
)
