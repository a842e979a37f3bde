package xdcl.schema.ast

import xdcl.text.Located

/** The predicate of a refinement. */
sealed interface Predicate : Located

/** `op lit` or `length op lit`. */
data class ComparisonPredicate(
    val subject: PredicateSubject,
    val op: ComparisonOp,
    val value: LiteralValue,
    override val loc: Int,
    override val endLoc: Int,
) : Predicate

/** `in lo..hi` or `length in lo..hi`. */
data class RangeMembershipPredicate(
    val subject: PredicateSubject,
    val lo: LiteralValue,
    val hi: LiteralValue,
    override val loc: Int,
    override val endLoc: Int,
) : Predicate

/** `in [a, b, …]`. */
data class SetMembershipPredicate(
    val values: List<LiteralValue>,
    override val loc: Int,
    override val endLoc: Int,
) : Predicate

/** `matches "regex"`. */
data class MatchesPredicate(val pattern: StringLiteral, override val loc: Int, override val endLoc: Int) : Predicate

/** What a predicate tests: the value itself, or a string's length. */
enum class PredicateSubject { Value, Length }

/** `== != < <= > >=`. */
enum class ComparisonOp { EQ, NEQ, LT, LE, GT, GE }
