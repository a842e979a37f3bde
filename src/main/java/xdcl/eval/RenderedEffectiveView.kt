package xdcl.eval

/**
 * Rendered document: flat text plus provenance spans.
 */
data class RenderedEffectiveView(
    val text: String,
    val spans: List<ProvenanceSpan>
)
