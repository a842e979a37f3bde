package xdcl.schema.ast

import xdcl.text.Located

/** A type as written. */
sealed interface TypeExpr : Located

/** `Bool`, `Int`, `Float`, `String`, `Symbol`. */
data class PrimitiveType(val kind: PrimitiveKind, override val loc: Int, override val endLoc: Int) : TypeExpr

/** `[T]`. */
data class ListType(val element: TypeExpr, override val loc: Int, override val endLoc: Int) : TypeExpr

/** `[K: V]`. */
data class MapType(val key: TypeExpr, val value: TypeExpr, override val loc: Int, override val endLoc: Int) : TypeExpr

/** `A | B | …`. */
data class UnionType(val branches: List<UnionBranch>, override val loc: Int, override val endLoc: Int) : TypeExpr

/** One branch of a union, with the `///` docs written before it. */
data class UnionBranch(
    val type: TypeExpr,
    val docs: List<DocComment>,
    override val loc: Int,
    override val endLoc: Int,
) : Located

/** A reference to a declared type by (qualified) name. */
data class TypeRef(val name: QualifiedName, override val loc: Int, override val endLoc: Int) : TypeExpr

/** `Base[predicate]`. */
data class RefinedType(
    val base: TypeExpr,
    val predicate: Predicate,
    override val loc: Int,
    override val endLoc: Int,
) : TypeExpr

/** The primitive type keywords. */
enum class PrimitiveKind { Bool, Int, Float, String, Symbol }
