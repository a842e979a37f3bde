package xdcl.eval

/**
 * Unparsed input; ParsedNamedSchema.parse turns it into a parsed form or null.
 */
data class NamedSchema(
    /** Logical document name, passed to the parser along with the source. */
    val documentName: String,
    val source: String,
)
