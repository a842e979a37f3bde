/*
 * Wraps a Boolean value as a resolved literal for comparisons.
 */
package xdcl.eval

data class ResolvedBoolLiteral(val value: Boolean) : ResolvedLiteral
