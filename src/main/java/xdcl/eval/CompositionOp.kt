/*
 * Names the four kinds of composition operation as a plain enum.
 */
package xdcl.eval

enum class CompositionOp { SEED, PREPEND, APPEND, PUT }
