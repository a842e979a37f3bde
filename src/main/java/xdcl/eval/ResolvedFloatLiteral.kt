package xdcl.eval

/** Float literal. */
public data class ResolvedFloatLiteral(
    public val value: Double,
) : ResolvedLiteral
