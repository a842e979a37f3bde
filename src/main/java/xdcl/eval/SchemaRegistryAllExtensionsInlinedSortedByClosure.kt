package xdcl.eval

/** Orders extensions by the string form of their qualified name. */
class SchemaRegistryAllExtensionsInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as ResolvedExtension).qname.toString(), (b as ResolvedExtension).qname.toString())
}
