package xdcl.eval

/** Orders records by the string form of their qualified name. */
class SchemaRegistryAllRecordsInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as ResolvedRecord).qname.toString(), (b as ResolvedRecord).qname.toString())
}
