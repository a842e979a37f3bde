package xdcl.eval

/**
 * A resolved refinement predicate: comparison, pattern match, range
 * membership or set membership.
 */
public sealed interface ResolvedPredicate
