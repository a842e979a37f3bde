package xdcl.eval

/** Scope that a declaration belongs to. */
sealed interface ScopeKey {
    /**
     * Template and extension scopes are keyed by their root name alone.
     */
    data class Template(val rootName: String) : ScopeKey
    data class Extension(val rootName: String) : ScopeKey
    /** Scope of a trait declaration: the set of trait QNames it resolves to. */
    data class Trait(val qnames: Set<QName>) : ScopeKey
    data class Record(val qname: QName) : ScopeKey
}
