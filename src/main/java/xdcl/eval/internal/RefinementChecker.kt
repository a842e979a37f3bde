/*
 * Decides whether a primitive value passes a resolved refinement predicate, and builds the text
 * shown when it does not. satisfies dispatches on the predicate kind and turns the primitive into
 * a resolved literal, or into its string length. It compares that literal with the predicate's
 * literals through compareLiterals, so a comparison or range check between different literal types
 * fails. violationMessage joins a headline, the predicate text from describe and an optional
 * suggestion suffix. Suggestions come only from range and set predicates: the violated bound, or
 * the closest set spellings.
 */
package xdcl.eval.internal

import xdcl.eval.DidYouMean
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveValue
import xdcl.eval.PrimitiveValue
import xdcl.eval.ResolvedBoolLiteral
import xdcl.eval.ResolvedComparison
import xdcl.eval.ResolvedComparisonOp
import xdcl.eval.ResolvedFloatLiteral
import xdcl.eval.ResolvedIntLiteral
import xdcl.eval.ResolvedLiteral
import xdcl.eval.ResolvedMatches
import xdcl.eval.ResolvedPredicate
import xdcl.eval.ResolvedPredicateSubject
import xdcl.eval.ResolvedRangeMembership
import xdcl.eval.ResolvedRefinement
import xdcl.eval.ResolvedSetMembership
import xdcl.eval.ResolvedStringLiteral
import xdcl.eval.ResolvedSymbolLiteral
import xdcl.eval.renderResolvedLiteral
import xdcl.eval.renderResolvedLiteralBody
import xdcl.eval.symbol

/** Checks that an [EffectiveValue] satisfies a [ResolvedPredicate], and describes violations. */
internal object RefinementChecker {

    /** True when [value] satisfies [predicate]. Non-primitive values never satisfy a refinement. */
    fun satisfies(value: EffectiveValue, predicate: ResolvedPredicate): Boolean {
        // Records, lists and other non-primitive values fail here before the predicate is
        // examined.
        val p = (value as? EffectivePrimitive) ?: return false
        return when (predicate) {
            is ResolvedComparison -> checkComparison(p, predicate)
            is ResolvedRangeMembership -> checkRangeMembership(p, predicate)
            is ResolvedSetMembership -> checkSetMembership(p, predicate)
            is ResolvedMatches -> checkMatches(p, predicate)
        }
    }

    private fun checkComparison(value: EffectivePrimitive, predicate: ResolvedComparison): Boolean {
        // A null subject, such as a length asked of a non-string, makes the comparison fail rather
        // than throw.
        val lhs = subjectValue(value, predicate.subject) ?: return false
        return compareLiterals(lhs, predicate.value, predicate.op)
    }

    private fun checkRangeMembership(value: EffectivePrimitive, predicate: ResolvedRangeMembership): Boolean {
        val lhs = subjectValue(value, predicate.subject) ?: return false
        // Both bounds are inclusive: for 1..10 the value 10 passes GE 1 and LE 10, while 11 fails
        // the LE check.
        return compareLiterals(lhs, predicate.lo, ResolvedComparisonOp.GE) &&
                compareLiterals(lhs, predicate.hi, ResolvedComparisonOp.LE)
    }

    /**
     * Membership relies on equality between the converted literal and each listed literal; an
     * empty value list rejects every value.
     */
    private fun checkSetMembership(value: EffectivePrimitive, predicate: ResolvedSetMembership): Boolean =
        predicate.values.any { primitiveAsLiteral(value) == it }

    private fun checkMatches(value: EffectivePrimitive, predicate: ResolvedMatches): Boolean {
        // A non-string value always fails a pattern predicate.
        val s = (value.value as? PrimitiveValue.Str)?.v ?: return false
        return predicate.compiled.matches(s)
    }

    private fun subjectValue(value: EffectivePrimitive, subject: ResolvedPredicateSubject): ResolvedLiteral? =
        when (subject) {
            ResolvedPredicateSubject.Value -> primitiveAsLiteral(value)
            // Kotlin's String.length counts UTF-16 code units, and every other primitive kind
            // yields null here.
            ResolvedPredicateSubject.Length -> when (value.value) {
                is PrimitiveValue.Str -> ResolvedIntLiteral(value.value.v.length.toLong())
                else -> null
            }
        }

    private fun primitiveAsLiteral(value: EffectivePrimitive): ResolvedLiteral = when (val p = value.value) {
        is PrimitiveValue.Bool -> ResolvedBoolLiteral(p.v)
        is PrimitiveValue.Int -> ResolvedIntLiteral(p.v)
        is PrimitiveValue.Float -> ResolvedFloatLiteral(p.v)
        is PrimitiveValue.Str -> ResolvedStringLiteral(p.v)
        is PrimitiveValue.Sym -> ResolvedSymbolLiteral(p.v)
    }

    /** Compares two literals under [op]; false if the literal types differ. */
    private fun compareLiterals(lhs: ResolvedLiteral, rhs: ResolvedLiteral, op: ResolvedComparisonOp): Boolean {
        // A mixed pair, such as Int 3 against Float 3.0, returns false before the operator is
        // applied, so even NEQ fails across types.
        val cmp: Int = when {
            lhs is ResolvedIntLiteral && rhs is ResolvedIntLiteral -> lhs.value.compareTo(rhs.value)
            lhs is ResolvedFloatLiteral && rhs is ResolvedFloatLiteral -> lhs.value.compareTo(rhs.value)
            lhs is ResolvedStringLiteral && rhs is ResolvedStringLiteral -> lhs.value.compareTo(rhs.value)
            lhs is ResolvedSymbolLiteral && rhs is ResolvedSymbolLiteral -> lhs.value.compareTo(rhs.value)
            // Booleans order false before true.
            lhs is ResolvedBoolLiteral && rhs is ResolvedBoolLiteral -> lhs.value.compareTo(rhs.value)
            else -> return false
        }
        // The sign of cmp picks the result: with lhs 5 and rhs 7, cmp is negative, so LT, LE and
        // NEQ are true.
        return when (op) {
            ResolvedComparisonOp.EQ -> cmp == 0
            ResolvedComparisonOp.NEQ -> cmp != 0
            ResolvedComparisonOp.LT -> cmp < 0
            ResolvedComparisonOp.LE -> cmp <= 0
            ResolvedComparisonOp.GT -> cmp > 0
            ResolvedComparisonOp.GE -> cmp >= 0
        }
    }

    /** Suggested accepted spellings for [value] under [predicate], or an empty list. */
    fun suggestionNames(value: EffectiveValue, predicate: ResolvedPredicate): List<String> {
        // Non-primitive values get no suggestions, in line with satisfies rejecting them outright.
        val p = (value as? EffectivePrimitive) ?: return emptyList()
        return when (predicate) {
            is ResolvedRangeMembership -> rangeBoundSuggestionNames(p, predicate)
            is ResolvedSetMembership -> setMembershipSuggestionNames(p, predicate)
            else -> emptyList()
        }
    }

    /** The suggestions formatted as a message suffix. */
    private fun suggestion(value: EffectiveValue, predicate: ResolvedPredicate): String? =
        DidYouMean.formatSuffix(suggestionNames(value, predicate))

    /**
     * The full "does not satisfy" message: [headline] names the subject, followed by the predicate
     * via [describe] and the closest legal spellings via [suggestionNames].
     */
    fun violationMessage(value: EffectiveValue, refinement: ResolvedRefinement, headline: String = "value"): String =
        "$headline does not satisfy refinement '${refinement.aliasName.last}': " +
                describe(refinement.predicate) + suggestion(value, refinement.predicate).orEmpty()

    private fun rangeBoundSuggestionNames(
        value: EffectivePrimitive,
        predicate: ResolvedRangeMembership,
    ): List<String> {
        // Length ranges offer no suggestion, because the nearest bound would be a length rather
        // than a spelling of the value.
        if (predicate.subject != ResolvedPredicateSubject.Value) return emptyList()
        val lhs = primitiveAsLiteral(value)
        val nearest = when {
            // The lower bound is tested first. With 0..10, a value of -3 fails GE and suggests the
            // lower bound, while 12 fails LE and suggests the upper bound. A value inside the
            // range returns an empty list.
            !compareLiterals(lhs, predicate.lo, ResolvedComparisonOp.GE) -> predicate.lo
            !compareLiterals(lhs, predicate.hi, ResolvedComparisonOp.LE) -> predicate.hi
            else -> return emptyList()
        }
        return listOf(literalText(nearest))
    }

    private fun setMembershipSuggestionNames(
        value: EffectivePrimitive,
        predicate: ResolvedSetMembership,
    ): List<String> {
        // Matched by the literals' declaration spelling; keyed by spelling, first occurrence kept.
        val unknown = literalBody(primitiveAsLiteral(value))
        // A LinkedHashMap keeps the set's declared order for the candidates passed to DidYouMean,
        // and getOrPut keeps the first literal when two literals render to the same body.
        val bodyToLiteral = LinkedHashMap<String, ResolvedLiteral>()
        for (lit in predicate.values) bodyToLiteral.getOrPut(literalBody(lit)) { lit }
        // Each matched spelling is mapped back to its literal and rendered with literalText, so
        // suggestions use the same text as describe.
        return DidYouMean.suggestNames(unknown, bodyToLiteral.keys)
            .map { literalText(bodyToLiteral.getValue(it)) }
    }

    /** [lit] spelled as a declaration would. */
    private fun literalBody(lit: ResolvedLiteral): String = renderResolvedLiteralBody(lit)

    /**
     * Renders the predicate as "expected …" text. For example, a Length comparison reads "expected
     * length", then the operator symbol, then the rendered literal.
     */
    fun describe(p: ResolvedPredicate): String = when (p) {
        is ResolvedComparison ->
            "expected ${subjectText(p.subject)} ${p.op.symbol} ${literalText(p.value)}"
        is ResolvedRangeMembership ->
            "expected ${subjectText(p.subject)} in ${literalText(p.lo)}..${literalText(p.hi)}"
        is ResolvedSetMembership ->
            "expected it in [${p.values.joinToString(", ") { literalText(it) }}]"
        is ResolvedMatches ->
            "expected it to match \"${p.pattern}\""
    }

    /**
     * Only comparison and range texts use this subject word; set and pattern texts always say
     * "it".
     */
    private fun subjectText(s: ResolvedPredicateSubject): String = when (s) {
        ResolvedPredicateSubject.Value -> "it"
        ResolvedPredicateSubject.Length -> "length"
    }

    /** The shared literal rendering used in "expected …" texts. */
    private fun literalText(lit: ResolvedLiteral): String = renderResolvedLiteral(lit)
}
