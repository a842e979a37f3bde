package xdcl.eval

/** Orders templates by their root name. */
class TemplateRootNameOrder : Comparator<ResolvedTemplate> {
    /**
     * Compares case-sensitively by UTF-16 code unit, so "Z" sorts before "a".
     */
    override fun compare(a: ResolvedTemplate, b: ResolvedTemplate): Int =
        compareValues(a.rootName, b.rootName)
}
