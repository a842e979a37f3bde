package xdcl.eval

/** Orders extensions by the string form of their qualified name. */
class ExtensionQualifiedNameOrder : Comparator<ResolvedExtension> {
    /**
     * Compares case-sensitively by UTF-16 code unit, so "Z" sorts before "a".
     */
    override fun compare(a: ResolvedExtension, b: ResolvedExtension): Int =
        compareValues(a.qname.toString(), b.qname.toString())
}
