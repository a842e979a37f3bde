package xdcl.eval

/**
 * A single terminal cell of a composed result.
 *
 * Each cell flattens to exactly one terminal across every object / list / map level.
 */
sealed interface ComposedCell : DefaultsCell
