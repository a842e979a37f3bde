package xdcl.eval

/** Orders traits by the string form of their qualified name. */
class SchemaRegistryAllTraitsInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as ResolvedTrait).qname.toString(), (b as ResolvedTrait).qname.toString())
}
