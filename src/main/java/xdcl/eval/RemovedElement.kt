/*
 * Pairs a removed EffectiveValue with the composition origins that added it and removed it.
 */
package xdcl.eval

data class RemovedElement(
    val value: EffectiveValue,
    val removedBy: CompositionOrigin,
    val addedBy: CompositionOrigin,
)
