package xdcl.eval

import xdcl.text.renderDouble

/**
 * The composed result: a fully effective definition — each property's composed
 * value plus its [Provenance].
 */
public data class EffectiveDefinition(
    val rootName: String,
    val template: ResolvedTemplate,
    val record: EffectiveRecord,
)

/**
 * Renders literal syntax. Strings are quoted and escaped, and symbols get a `:` prefix. Each case
 * matches renderResolvedLiteral, so equal values print the same either way.
 */
fun renderPrimitiveLiteral(value: PrimitiveValue): String = when (value) {
    is PrimitiveValue.Bool -> if (value.v) "true" else "false"
    is PrimitiveValue.Int -> value.v.toString()
    is PrimitiveValue.Float -> renderDouble(value.v)
    is PrimitiveValue.Str -> renderQuotedString(value.v)
    is PrimitiveValue.Sym -> ":${value.v}"
}

// Short label naming the kind of scope and its root, trait or record name.
fun renderScopeLabel(scope: ScopeKey): String = when (scope) {
    is ScopeKey.Template -> "template ${scope.rootName}"
    is ScopeKey.Extension -> "extension ${scope.rootName}"
    is ScopeKey.Trait -> "trait ${scope.qnames.joinToString(" & ") { it.last }}"
    is ScopeKey.Record -> "record ${scope.qname.last}"
}

/**
 * Must stay case-for-case in step with renderPrimitiveLiteral, so a resolved and a composed
 * literal print alike.
 */
fun renderResolvedLiteral(literal: ResolvedLiteral): String = when (literal) {
    is ResolvedBoolLiteral -> literal.value.toString()
    is ResolvedIntLiteral -> literal.value.toString()
    is ResolvedFloatLiteral -> renderDouble(literal.value)
    is ResolvedStringLiteral -> renderQuotedString(literal.value)
    is ResolvedSymbolLiteral -> ":${literal.value}"
}

// Like renderResolvedLiteral, but strings and symbols are emitted bare:
// no quotes, no escaping and no `:` prefix.
fun renderResolvedLiteralBody(literal: ResolvedLiteral): String = when (literal) {
    is ResolvedBoolLiteral -> literal.value.toString()
    is ResolvedIntLiteral -> literal.value.toString()
    is ResolvedFloatLiteral -> renderDouble(literal.value)
    is ResolvedStringLiteral -> literal.value
    is ResolvedSymbolLiteral -> literal.value
}

// Wraps the string in double quotes, escaping `\`, `"`, tab, newline and
// carriage return.
private fun renderQuotedString(s: String): String = buildString(s.length + 2) {
    // The capacity covers the two quotes only, and escapes grow past it. For example, a"b becomes
    // "a\"b", which is 6 chars. Control characters other than tab, newline and CR pass through
    // unescaped.
    append('"')
    for (c in s) {
        when (c) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\t' -> append("\\t")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            else -> append(c)
        }
    }
    append('"')
}
