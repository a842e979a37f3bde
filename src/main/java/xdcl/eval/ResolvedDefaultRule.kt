/*
 * Declares a single stateless ResolvedType instance that carries no fields.
 */
package xdcl.eval

data object ResolvedDefaultRule : ResolvedType
