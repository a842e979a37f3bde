package xdcl.eval.internal

import xdcl.eval.EffectivePrimitive
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.ResolvedRefinement
import xdcl.eval.ResolvedType
import xdcl.eval.ResolvedUnion
import xdcl.schema.ast.LiteralValue

/**
 * Helpers for binding a default [xdcl.schema.ast.LiteralValue] to a resolved schema type.
 *
 * Defaults are schema-level literals rather than data `Value`s, but they still need the same
 * "kind matches the type expression" and "value satisfies a refinement" checks the evaluator uses
 * for regular property values.
 */
internal object DefaultLiteral {
    /**
     * Kind-only check. A refinement is judged by its base kind, and its predicate never runs here.
     * List, map, record and other non-primitive types never match a literal. A union matches when
     * any branch reaches a primitive of the literal's kind.
     */
    fun kindMatches(
        literal: LiteralValue,
        type: ResolvedType,
    ): Boolean =
        when (type) {
            is ResolvedPrimitive -> type.kind == literal.primitiveKind
            is ResolvedUnion -> type.branches.any { kindMatches(literal, it) }
            is ResolvedRefinement -> kindMatches(literal, type.base)
            else -> false
        }

    /**
     * Strict default binding.
     *
     * Returns the resolved type the literal satisfies, or null if the literal's kind
     * matches no primitive in scope or the value violates every kind-compatible
     * refinement's predicate. Unions pick the first satisfying branch in source
     * order; refinements check both kind and predicate satisfaction.
     */
    fun bind(
        literal: LiteralValue,
        type: ResolvedType,
    ): ResolvedType? =
        when (type) {
            is ResolvedPrimitive -> if (type.kind == literal.primitiveKind) type else null
            is ResolvedUnion -> type.branches.firstNotNullOfOrNull { bind(literal, it) }
            is ResolvedRefinement ->
                if (kindMatches(literal, type.base) &&
                    RefinementChecker.satisfies(effective(literal), type.predicate)
                ) {
                    // The refinement itself is returned rather than its base, so the bound default
                    // carries the refinement type.
                    type
                } else {
                    // A failed predicate gives null even though the kind matched. Only an
                    // enclosing union can still try its later branches.
                    null
                }
            else -> null
        }

    /**
     * Permissive variant: it stops at the first kind-compatible refinement and does not
     * evaluate any predicate.
     */
    fun firstKindCompatibleRefinement(
        literal: LiteralValue,
        type: ResolvedType,
    ): ResolvedRefinement? =
        when (type) {
            is ResolvedRefinement -> if (kindMatches(literal, type.base)) type else null
            is ResolvedUnion -> type.branches.firstNotNullOfOrNull { firstKindCompatibleRefinement(literal, it) }
            else -> null
        }

    /** Builds the [EffectivePrimitive] that represents [literal] for refinement-predicate evaluation. */
    fun effective(literal: LiteralValue): EffectivePrimitive =
        EffectivePrimitive(
            value = literal.toPrimitiveValue(),
            type = ResolvedPrimitive(literal.primitiveKind),
            loc = literal.loc,
            endLoc = literal.endLoc,
        )
}
