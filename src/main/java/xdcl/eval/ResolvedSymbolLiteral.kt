package xdcl.eval

/** Symbol literal, without its leading colon. */
public data class ResolvedSymbolLiteral(
    public val value: String,
) : ResolvedLiteral
