package xdcl.eval

/**
 * Provenance for one materialized child element: the origin it resolves to and the composition
 * operation that produced it.
 */
public data class ElementProvenance(
    val origin: CompositionOrigin,
    val op: CompositionOp,
)
