package xdcl.eval

/**
 * Closed set of supported primitive xdcl value types.
 */
enum class PrimitiveKind {
    /**
     * Int and Float here are enum entries; refer to them qualified, as PrimitiveKind.Int.
     */
    Bool,
    Int,
    Float,
    String,
    Symbol,
}
