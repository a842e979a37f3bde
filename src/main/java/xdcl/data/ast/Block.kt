package xdcl.data.ast

/** A `{ … }` block of property assignments, anonymous or headed by a name. */
sealed interface Block : Value {
    val properties: List<PropertyAssignment>
}
