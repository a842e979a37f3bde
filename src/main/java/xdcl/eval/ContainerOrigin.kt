package xdcl.eval

/** A single boundary for output-time formatters: source location plus
 * rank-ordered layer provenance of a container. */
data class ContainerOrigin(
    val documentName: String,
    /** Start position in the container document. */
    val loc: Int,
    /** End position on the same line. */
    val endLoc: Int,
    /** Raw stratum name of the layer. */
    val stratum: String,
    /** Classification label of the layer. */
    val label: String,
    /** Position in the layer rank order. */
    val rank: Int = 0,
    /** The scope the layer was declared at. */
    val scope: ScopeKey,
    /** Target prefab kind, if any. */
    val prefab: String? = null,
    /** The contributor of the layer. */
    val contributor: String,
)
