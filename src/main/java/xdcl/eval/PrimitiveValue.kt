/*
 * Wraps scalars in data classes under one sealed interface, so values compare by content and
 * `when` can match every case.
 */
package xdcl.eval

/** A primitive scalar value. */
sealed interface PrimitiveValue {
    data class Bool(val v: Boolean) : PrimitiveValue

    data class Int(val v: Long) : PrimitiveValue

    data class Float(val v: Double) : PrimitiveValue

    data class Str(val v: String) : PrimitiveValue

    /**
     * Sym and Str both hold a String, but as different classes they never compare equal.
     */
    data class Sym(val v: String) : PrimitiveValue
}
