package xdcl.eval

/** Integer literal. */
public data class ResolvedIntLiteral(
    public val value: Long,
) : ResolvedLiteral
