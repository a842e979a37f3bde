package xdcl.eval

/** Orders traits by the string form of their qualified name. */
class TraitQualifiedNameOrder : Comparator<ResolvedTrait> {
    /**
     * Compares case-sensitively by UTF-16 code unit, so "Z" sorts before "a".
     */
    override fun compare(a: ResolvedTrait, b: ResolvedTrait): Int =
        compareValues(a.qname.toString(), b.qname.toString())
}
