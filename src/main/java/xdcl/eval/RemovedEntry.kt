/*
 * Pairs a removed entry key with the composition origins that added it and removed it.
 */
package xdcl.eval

data class RemovedEntry(
    val key: EffectiveValue,
    val removedBy: CompositionOrigin,
    val addedBy: CompositionOrigin,
)
