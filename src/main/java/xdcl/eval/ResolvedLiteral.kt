package xdcl.eval

/**
 * A resolved literal value: bool, float, int, string or symbol.
 */
public sealed interface ResolvedLiteral
