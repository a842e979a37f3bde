package xdcl.eval

/** Orders templates by their root name. */
class SchemaRegistryAllTemplatesInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as ResolvedTemplate).rootName, (b as ResolvedTemplate).rootName)
}
