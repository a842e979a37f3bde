package xdcl.eval

/** Orders records by the string form of their qualified name. */
class RecordQualifiedNameOrder : Comparator<ResolvedRecord> {
    /**
     * Compares case-sensitively by UTF-16 code unit, so "Z" sorts before "a".
     */
    override fun compare(a: ResolvedRecord, b: ResolvedRecord): Int =
        compareValues(a.qname.toString(), b.qname.toString())
}
