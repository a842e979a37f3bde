package xdcl.eval

private const val LINEAR_SCAN_MAX = 16

/**
 * Declaration lookup for one scope. Scopes with more than 16 declarations are indexed by name
 * (a later declaration of the same name wins); smaller scopes are searched linearly and the first
 * declaration with the name is used.
 */
internal class ScopeLookup(scope: ResolvedType?) {
    /**
     * Other scope kinds, and a null scope, have no declarations, so every lookup returns null.
     */
    private val declared: List<ResolvedProperty>? = when (scope) {
        is ResolvedTemplate -> scope.rootProperties
        is ResolvedExtension -> scope.rootProperties
        is ResolvedRecord -> scope.properties
        else -> null
    }
    private val index: Map<String, ResolvedProperty>? =
        if (declared != null && declared.size > LINEAR_SCAN_MAX) declared.associateBy { it.name } else null

    fun declarationOf(name: String): DeclarationSite? {
        val p = if (index != null) index[name] else declared?.firstOrNull { it.name == name }
        // A negative position or empty document name gives no site.
        if (p == null || p.declaredAt < 0 || p.declaredIn.isEmpty()) return null
        // Spans the name: declaredAt 40 and "width" give 40 to 45.
        return DeclarationSite(p.declaredIn, p.declaredAt, p.declaredAt + name.length)
    }
}
