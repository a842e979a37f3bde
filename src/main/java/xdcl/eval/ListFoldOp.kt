/*
 * Labels which op block contributed each composed element stored in ListElement.
 */
package xdcl.eval

enum class ListFoldOp {
    PREPEND,
    SEED,
    APPEND,
}
