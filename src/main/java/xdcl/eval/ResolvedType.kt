package xdcl.eval

/**
 * The type is sealed, so the `when` expressions below stay exhaustive and a new subtype will not
 * compile until each one handles it.
 */
sealed interface ResolvedType

const val DEFAULT_TYPE_NAME = "default"

val ResolvedComparisonOp.symbol: String
    get() = when (this) {
        ResolvedComparisonOp.EQ -> "=="
        ResolvedComparisonOp.NEQ -> "!="
        ResolvedComparisonOp.LT -> "<"
        ResolvedComparisonOp.LE -> "<="
        ResolvedComparisonOp.GT -> ">"
        ResolvedComparisonOp.GE -> ">="
    }

/**
 * Display name of a resolved type: the primitive kind, a bracketed list/map form, `default`, or the
 * last segment of the declared name.
 */
fun renderTypeName(type: ResolvedType): String = when (type) {
    is ResolvedPrimitive -> type.kind.name
    // This branch is matched by equality rather than `is`.
    ResolvedDefaultRule -> DEFAULT_TYPE_NAME
    is ResolvedList -> "[${renderTypeName(type.element)}]"
    is ResolvedMap -> "[${renderTypeName(type.key)}: ${renderTypeName(type.value)}]"
    is ResolvedUnion -> type.aliasName.last
    is ResolvedRecord -> type.qname.last
    is ResolvedTemplate -> type.qname.last
    is ResolvedExtension -> type.qname.last
    is ResolvedRefinement -> type.aliasName.last
}

/** Whether the resolved type contains the `default` sentinel anywhere in its structure. */
fun ResolvedType.containsDefaultRule(): Boolean = when (this) {
    ResolvedDefaultRule -> true
    is ResolvedList -> element.containsDefaultRule()
    is ResolvedMap -> key.containsDefaultRule() || value.containsDefaultRule()
    is ResolvedUnion -> branches.any { it.containsDefaultRule() }
    is ResolvedPrimitive, is ResolvedRecord, is ResolvedTemplate, is ResolvedExtension, is ResolvedRefinement -> false
}

/**
 * Compact inlay-hint label for a refinement predicate. The label leads with the verb (`in`, `matches`)
 * or operator (`==`, `<`, `>=`); length subjects are prefixed with the word `length`.
 */
fun renderRefinementInlayLabel(p: ResolvedPredicate): String {
    fun lit(l: ResolvedLiteral): String = renderResolvedLiteral(l)

    return when (p) {
        is ResolvedComparison -> {
            val opStr = p.op.symbol
            when (p.subject) {
                ResolvedPredicateSubject.Value -> "$opStr ${lit(p.value)}"
                // For example, a length subject with LE and 10 renders as `length <= 10`.
                ResolvedPredicateSubject.Length -> "length $opStr ${lit(p.value)}"
            }
        }

        is ResolvedRangeMembership -> when (p.subject) {
            // For example, bounds 1 and 5 render as `in 1..5`.
            ResolvedPredicateSubject.Value -> "in ${lit(p.lo)}..${lit(p.hi)}"
            ResolvedPredicateSubject.Length -> "length in ${lit(p.lo)}..${lit(p.hi)}"
        }

        is ResolvedSetMembership -> "in [${p.values.joinToString(", ") { lit(it) }}]"
        // Regex source is embedded as-is, so a `"` in it would visually terminate the rendered string early.
        is ResolvedMatches -> "matches \"${p.pattern}\""
    }
}

/**
 * For a record this reads the lateinit properties, so it throws if they are not yet set.
 */
val ExtensibleScope.declaredProperties: List<ResolvedProperty>
    get() = when (this) {
        is ResolvedTemplate -> rootProperties
        is ResolvedRecord -> properties
        is ResolvedExtension -> rootProperties
    }

val ExtensibleScope.kindLabel: String
    get() = when (this) {
        is ResolvedTemplate -> "template"
        is ResolvedRecord -> "record"
        is ResolvedExtension -> "extension"
    }

/**
 * For example, a record whose last qname segment is Foo gives `record Foo`.
 */
val ExtensibleScope.scopeLabel: String
    get() = "$kindLabel ${qname.last}"
