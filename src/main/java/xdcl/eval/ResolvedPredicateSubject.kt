package xdcl.eval

/** Which virtual property of the predicand the predicate refines. */
public enum class ResolvedPredicateSubject {
    /** The value itself. */
    Value,
    /** The length of the value. */
    Length,
}
