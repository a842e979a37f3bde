package xdcl.data.ast

/** A parsed configuration, as the caller hands it in. */
data class ConfigFile(val items: List<Value>, val startOffset: Int, val endOffset: Int) {
    /** The top-level bodies. */
    val bodies: List<NamedBlock> get() = items.filterIsInstance<NamedBlock>()
}
