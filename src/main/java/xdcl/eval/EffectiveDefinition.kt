package xdcl.eval

/**
 * The composed result: a fully effective definition — each property's composed
 * value plus its [Provenance].
 */
public data class EffectiveDefinition(
    val rootName: String,
    val template: ResolvedTemplate,
    val record: EffectiveRecord,
)
