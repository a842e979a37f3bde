package xdcl.eval

/**
 * A composition element: a contributed value carrying its insertion [provenance].
 */
data class CompositionElement(val value: EffectiveValue, val provenance: ElementProvenance)
