package xdcl.eval.internal

import xdcl.data.ast.BoolValue
import xdcl.data.ast.FloatValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.data.ast.Value
import xdcl.eval.PrimitiveKind
import xdcl.eval.PrimitiveValue
import xdcl.schema.ast.BoolLiteral
import xdcl.schema.ast.FloatLiteral
import xdcl.schema.ast.IntLiteral
import xdcl.schema.ast.LiteralValue
import xdcl.schema.ast.StringLiteral
import xdcl.schema.ast.SymbolLiteral

/** Maps a schema-level primitive kind to its compiled-tree counterpart. */
internal val xdcl.schema.ast.PrimitiveKind.resolved: PrimitiveKind
    get() =
        when (this) {
            // This when has no else, so a kind added on the schema side stops compilation here
            // until it is mapped. Each schema kind maps to the eval kind of the same name.
            xdcl.schema.ast.PrimitiveKind.Bool -> PrimitiveKind.Bool
            xdcl.schema.ast.PrimitiveKind.Int -> PrimitiveKind.Int
            xdcl.schema.ast.PrimitiveKind.Float -> PrimitiveKind.Float
            // String's value form is PrimitiveValue.Str, as toPrimitiveValue below shows.
            xdcl.schema.ast.PrimitiveKind.String -> PrimitiveKind.String
            // Symbol's value form is PrimitiveValue.Sym. The literal helpers below pair each kind
            // with its value form the same way, so a literal's kind always matches the kind of the
            // value it lifts to.
            xdcl.schema.ast.PrimitiveKind.Symbol -> PrimitiveKind.Symbol
        }

/** Classifies a schema [LiteralValue] into a primitive kind. Every variant maps 1:1.*/
internal val LiteralValue.primitiveKind: PrimitiveKind
    get() =
        when (this) {
            is BoolLiteral -> PrimitiveKind.Bool
            is IntLiteral -> PrimitiveKind.Int
            is FloatLiteral -> PrimitiveKind.Float
            is StringLiteral -> PrimitiveKind.String
            is SymbolLiteral -> PrimitiveKind.Symbol
        }

/** Lifts a schema [LiteralValue] into a [PrimitiveValue] of the same kind. */
internal fun LiteralValue.toPrimitiveValue(): PrimitiveValue =
    when (this) {
        is BoolLiteral -> PrimitiveValue.Bool(value)
        is IntLiteral -> PrimitiveValue.Int(value)
        is FloatLiteral -> PrimitiveValue.Float(value)
        is StringLiteral -> PrimitiveValue.Str(value)
        is SymbolLiteral -> PrimitiveValue.Sym(value)
    }

/**
 * Returns the primitive kind of a data [Value], or `null` if [this] is not a primitive
 * value.
 */
internal val Value.primitiveKindOrNull: PrimitiveKind?
    get() =
        when (this) {
            is BoolValue -> PrimitiveKind.Bool
            is IntValue -> PrimitiveKind.Int
            is FloatValue -> PrimitiveKind.Float
            is StringValue -> PrimitiveKind.String
            is SymbolValue -> PrimitiveKind.Symbol
            else -> null
        }

/** Lifts a data [Value] into the matching [PrimitiveValue], or `null` if it is not a primitive value. */
internal fun Value.toPrimitiveValueOrNull(): PrimitiveValue? =
    when (this) {
        is BoolValue -> PrimitiveValue.Bool(value)
        is IntValue -> PrimitiveValue.Int(value)
        is FloatValue -> PrimitiveValue.Float(value)
        is StringValue -> PrimitiveValue.Str(value)
        is SymbolValue -> PrimitiveValue.Sym(value)
        else -> null
    }
