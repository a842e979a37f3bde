/*
 * Lists the six operators that a resolved comparison can apply.
 */
package xdcl.eval

enum class ResolvedComparisonOp {
    EQ, NEQ, LT, LE, GT, GE
}
