package xdcl.eval

/** String literal. */
public data class ResolvedStringLiteral(
    public val value: String,
) : ResolvedLiteral
